/*
 * The byte pipe the iAP2 link runs over: blocking reads that return -1 at the end of the stream,
 * writes, and a close that also unblocks a pending read. StreamDuplexStream lifts a socket's two
 * streams onto it, InMemoryStreamPair joins two ends in memory, and Iap2LinkChannel reads it.
 */
package io.github.lantevik.cardeck.transport

import java.io.Closeable

interface DuplexStream : Closeable {
    /** Reads into buffer and returns the byte count, or -1 once the stream has ended. */
    fun read(buffer: ByteArray): Int

    fun write(bytes: ByteArray)

    override fun close()
}
