/*
 * Links two DuplexStream ends through two one-way in-memory pipes: sideA writes into bToA, which
 * sideB reads, and sideB writes into aToB, which sideA reads. Closing either side fully closes the
 * pipe it reads from and also closes the read end of the pipe it writes to, which is the other
 * side's read end. Each write is flushed at once so the reader is woken.
 */
package io.github.lantevik.cardeck.transport

import java.io.PipedInputStream
import java.io.PipedOutputStream

// An in-memory DuplexStream pair: whatever one side writes, the other side reads.
// Reads block on an internal buffer until data arrives.
class InMemoryStreamPair {
    private val aToB = Pipe()
    private val bToA = Pipe()

    val sideA: DuplexStream = object : DuplexStream {
        override fun read(buffer: ByteArray): Int = aToB.source.read(buffer)
        override fun write(bytes: ByteArray) = bToA.writeAndFlush(bytes)
        override fun close() {
            aToB.close()
            bToA.closePartner()
        }
    }

    val sideB: DuplexStream = object : DuplexStream {
        override fun read(buffer: ByteArray): Int = bToA.source.read(buffer)
        override fun write(bytes: ByteArray) = aToB.writeAndFlush(bytes)
        override fun close() {
            bToA.close()
            aToB.closePartner()
        }
    }

    private class Pipe {
        /**
         * The pipe buffers 65536 bytes, and a write blocks once the buffer is full until the
         * reader drains it.
         */
        val source = PipedInputStream(65536)
        val sink = PipedOutputStream().also { it.connect(source) }

        fun writeAndFlush(bytes: ByteArray) {
            sink.write(bytes)
            sink.flush()
        }

        fun close() {
            // Each close is wrapped separately, so a failure or an already-closed sink still lets
            // the source be closed.
            runCatching { sink.close() }
            runCatching { source.close() }
        }

        // Closes only the read end of this pipe.
        fun closePartner() {
            runCatching { source.close() }
        }
    }
}
