/*
 * Stand-in for tel.schich.libdatachannel.PeerState with the connection states ProjectionPeer acts on.
 */
package tel.schich.libdatachannel;

public enum PeerState { RTC_CONNECTED, RTC_DISCONNECTED, RTC_FAILED, RTC_CLOSED }
