/*
 * Stand-in for tel.schich.libdatachannel.PeerConnectionCallback: the three listener shapes
 * ProjectionPeer registers on a PeerConnection's EventListenerContainer fields.
 */
package tel.schich.libdatachannel;

public interface PeerConnectionCallback {
    interface IceStateChange { void onIceStateChange(PeerConnection peer, IceState state); }

    interface GatheringStateChange { void onGatheringStateChange(PeerConnection peer, GatheringState state); }

    interface StateChange { void onStateChange(PeerConnection peer, PeerState state); }
}
