/*
 * Stand-in for tel.schich.libdatachannel.DataChannel with the members ProjectionPeer uses for its
 * "control" channel. A channel comes only from PeerConnection.createDataChannel, which the
 * stand-in cannot reach, so the calls fail like the missing native library (see PeerConnection).
 */
package tel.schich.libdatachannel;

public final class DataChannel {
    public final EventListenerContainer<DataChannelCallback.Open> onOpen = new EventListenerContainer<>();
    public final EventListenerContainer<DataChannelCallback.Closed> onClosed = new EventListenerContainer<>();
    public final EventListenerContainer<DataChannelCallback.Message> onMessage = new EventListenerContainer<>();

    private DataChannel() {}

    public boolean isOpen() { throw PeerConnection.unavailable(); }

    public int bufferedAmount() { throw PeerConnection.unavailable(); }

    public void sendMessage(String text) { throw PeerConnection.unavailable(); }
}
