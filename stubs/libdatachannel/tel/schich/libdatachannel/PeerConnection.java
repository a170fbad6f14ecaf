/*
 * Stand-in for tel.schich.libdatachannel.PeerConnection (the WebRTC library is not served by Maven
 * Central and its natives are not part of this build). It holds only the members ProjectionPeer
 * calls. No native peer can be made here, so createPeer fails with the LinkageError a missing
 * native library gives; ProjectionController turns that into a 503 on /offer and the page falls
 * back to its JPEG/PCM compatibility mode. The other members are reachable only through a peer and
 * fail the same way.
 */
package tel.schich.libdatachannel;

import java.util.concurrent.Executor;

public final class PeerConnection {
    public final EventListenerContainer<PeerConnectionCallback.IceStateChange> onIceStateChange = new EventListenerContainer<>();
    public final EventListenerContainer<PeerConnectionCallback.GatheringStateChange> onGatheringStateChange = new EventListenerContainer<>();
    public final EventListenerContainer<PeerConnectionCallback.StateChange> onStateChange = new EventListenerContainer<>();

    private PeerConnection() {}

    static UnsatisfiedLinkError unavailable() {
        return new UnsatisfiedLinkError("此构建没有 libdatachannel 原生库，无法建立 WebRTC 连接");
    }

    public static PeerConnection createPeer(PeerConnectionConfiguration configuration, Executor executor) { throw unavailable(); }

    public DataChannel createDataChannel(String label) { throw unavailable(); }

    public void setLocalDescription(String type) { throw unavailable(); }

    public String localDescription() { throw unavailable(); }

    public void setAnswer(String sdp) { throw unavailable(); }

    public void close() { throw unavailable(); }
}
