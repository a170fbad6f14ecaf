/*
 * Adapts a plain InputStream and OutputStream to DuplexStream, flushing every write and running a
 * caller-supplied hook after both streams are closed.
 */
package io.github.lantevik.cardeck.transport

import java.io.InputStream
import java.io.OutputStream

// Lifts a raw InputStream + OutputStream pair onto the shared DuplexStream interface.
class StreamDuplexStream(
    private val input: InputStream,
    private val output: OutputStream,
    private val onClose: () -> Unit = {},
) : DuplexStream {
    override fun read(buffer: ByteArray): Int = input.read(buffer)

    override fun write(bytes: ByteArray) {
        output.write(bytes)
        // The flush sends each write at once instead of leaving it in a buffered stream.
        output.flush()
    }

    override fun close() {
        // Close errors are swallowed so the other stream and onClose still run.
        runCatching { input.close() }
        runCatching { output.close() }
        onClose()
    }
}
