/*
 * Stand-in for tel.schich.libdatachannel.GatheringState with the one state ProjectionPeer waits for.
 */
package tel.schich.libdatachannel;

public enum GatheringState { RTC_GATHERING_COMPLETE }
