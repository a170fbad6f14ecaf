/*
 * Stand-in for tel.schich.libdatachannel.PeerConnectionConfiguration: an immutable set of the three
 * options ProjectionPeer sets, each with* call returning a changed copy of DEFAULT. The stand-in
 * PeerConnection.createPeer receives it but can make no peer (see PeerConnection).
 */
package tel.schich.libdatachannel;

public final class PeerConnectionConfiguration {
    public static final PeerConnectionConfiguration DEFAULT = new PeerConnectionConfiguration(false, 0, 0);

    final boolean disableAutoNegotiation;
    /** 0 keeps the library's own MTU and message size. */
    final int mtu;
    final int maxMessageSize;

    private PeerConnectionConfiguration(boolean disableAutoNegotiation, int mtu, int maxMessageSize) {
        this.disableAutoNegotiation = disableAutoNegotiation;
        this.mtu = mtu;
        this.maxMessageSize = maxMessageSize;
    }

    public PeerConnectionConfiguration withDisableAutoNegotiation(boolean value) { return new PeerConnectionConfiguration(value, mtu, maxMessageSize); }

    public PeerConnectionConfiguration withMtu(int value) { return new PeerConnectionConfiguration(disableAutoNegotiation, value, maxMessageSize); }

    public PeerConnectionConfiguration withMaxMessageSize(int value) { return new PeerConnectionConfiguration(disableAutoNegotiation, mtu, value); }
}
