/*
 * Iap2LinkChannel against a scripted head unit: a second Iap2LinkEngine on the other end of an
 * InMemoryStreamPair, started as the initiator on a thread that feeds it the phone's bytes. The
 * link comes up, messages cross both ways, and a stream ending first is ClosedBeforeReady. An
 * engine that gets a frame with a bad payload checksum skips it and reads the next one.
 */
package io.github.lantevik.cardeck.transport

import io.github.lantevik.cardeck.iap2.Iap2Csm
import io.github.lantevik.cardeck.iap2.Iap2LinkEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class Iap2LinkChannelTest {
    private fun now() = System.nanoTime() / 1_000_000L

    @Test
    fun linkComesUpAndCarriesControlMessages() {
        val pair = InMemoryStreamPair()
        val car = Iap2LinkEngine()
        val fromPhone = LinkedBlockingQueue<Iap2Csm.Frame>()
        val parser = Iap2Csm.Parser()
        fun carTouch(block: () -> Unit) = synchronized(car) {
            block()
            generateSequence { car.pollEvent() }.filterIsInstance<Iap2LinkEngine.Event.Control>()
                .forEach { fromPhone.addAll(parser.offer(it.bytes)) }
            pair.sideB.write(car.takeOutput())
        }
        val channel = Iap2LinkChannel(pair.sideA, "test") {}
        thread(isDaemon = true) {
            val buffer = ByteArray(4096)
            carTouch { car.start(now()) }
            while (true) {
                val count = try { pair.sideB.read(buffer) } catch (_: IOException) { -1 }
                if (count < 0) break
                carTouch { car.feed(buffer.copyOf(count), now()) }
            }
        }
        channel.awaitReady(5_000)
        assertTrue(channel.send(0x1D00, byteArrayOf(7)))
        assertEquals(Iap2Csm.Frame(0x1D00, byteArrayOf(7)), fromPhone.poll(5, TimeUnit.SECONDS))
        carTouch { car.sendControl(Iap2Csm.encode(0x1D01, byteArrayOf(1, 2)), now()) }
        assertEquals(Iap2Csm.Frame(0x1D01, byteArrayOf(1, 2)), channel.receive(5_000))
        assertEquals(null, channel.receive(10))
        channel.close()
        channel.close()
        assertThrows(IOException::class.java) { channel.receive(1_000) }
    }

    @Test
    fun streamEndingBeforeTheLinkIsClosedBeforeReady() {
        val pair = InMemoryStreamPair()
        val channel = Iap2LinkChannel(pair.sideA, "test") {}
        pair.sideB.close()
        val closed = assertThrows(Iap2LinkChannel.ClosedBeforeReady::class.java) { channel.awaitReady(5_000) }
        assertTrue(closed.elapsedMs < 5_000)
    }

    @Test
    fun frameWithBadPayloadChecksumIsSkipped() {
        val car = Iap2LinkEngine()
        car.start(now())
        val out = car.takeOutput()
        val syn = out.copyOfRange((0 until out.size - 1).first { out[it] == 0xFF.toByte() && out[it + 1] == 0x5A.toByte() }, out.size)
        val phone = Iap2LinkEngine()
        phone.startResponder(now())
        phone.takeOutput()
        phone.feed(syn.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }, now())
        phone.feed(syn, now())
        assertTrue(phone.takeOutput().isNotEmpty())
    }
}
