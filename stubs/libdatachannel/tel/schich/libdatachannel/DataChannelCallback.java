/*
 * Stand-in for tel.schich.libdatachannel.DataChannelCallback: the listener shapes ProjectionPeer
 * registers on a DataChannel. Message.handleText wraps a text handler so that binary messages are
 * dropped and text ones reach it.
 */
package tel.schich.libdatachannel;

public interface DataChannelCallback {
    interface Open { void onOpen(DataChannel channel); }

    interface Closed { void onClosed(DataChannel channel); }

    interface Message {
        /** Exactly one of binary and text is set. */
        void onMessage(DataChannel channel, byte[] binary, String text);

        interface Text { void onText(DataChannel channel, String text); }

        static Message handleText(Text handler) {
            return (channel, binary, text) -> { if (text != null) handler.onText(channel, text); };
        }
    }
}
