/*
 * Stand-in for tel.schich.libdatachannel.EncodedVideoTrack, the track ProjectionPeer adds to a
 * PeerConnection from a ready-made m-section and feeds with raw RTP/RTCP (send), polls for RTCP
 * (receive, null when none) and checks (open). It needs a native peer, which the stand-in cannot
 * make (see PeerConnection), so it fails the same way.
 */
package tel.schich.libdatachannel;

public final class EncodedVideoTrack implements AutoCloseable {
    public EncodedVideoTrack(PeerConnection peer, String mediaSection) { throw PeerConnection.unavailable(); }

    public void send(byte[] packet) { throw PeerConnection.unavailable(); }

    public byte[] receive() { throw PeerConnection.unavailable(); }

    public boolean open() { throw PeerConnection.unavailable(); }

    @Override public void close() { throw PeerConnection.unavailable(); }
}
