/*
 * Iap2LinkEngine reaching NORMAL against a second engine as the head unit's side, with a control
 * payload crossing the link, and BinaryPlist's encode/parse round trip.
 */
package io.github.lantevik.cardeck

import io.github.lantevik.cardeck.airplay.BinaryPlist
import io.github.lantevik.cardeck.iap2.Iap2LinkEngine
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LinkAndPlistTest {
    @Test
    fun enginesNegotiateAndCarryControl() {
        val phone = Iap2LinkEngine()
        val unit = Iap2LinkEngine()
        var now = 0L
        phone.start(now)
        unit.startResponder(now)
        repeat(20) {
            now += 10
            unit.feed(phone.takeOutput(), now)
            phone.feed(unit.takeOutput(), now)
        }
        assertEquals(Iap2LinkEngine.State.NORMAL, phone.state)
        assertEquals(Iap2LinkEngine.State.NORMAL, unit.state)
        assertTrue(phone.sendControl(byteArrayOf(0x40, 0x40, 0, 6, 0x1D, 0), now))
        unit.feed(phone.takeOutput(), now)
        val event = generateSequence { unit.pollEvent() }.filterIsInstance<Iap2LinkEngine.Event.Control>().first()
        assertArrayEquals(byteArrayOf(0x40, 0x40, 0, 6, 0x1D, 0), event.bytes)
    }

    @Test
    fun plistRoundTrip() {
        val value = mapOf("name" to "车机", "port" to 7000L, "flags" to listOf(true, false), "key" to byteArrayOf(1, 2, 3))
        @Suppress("UNCHECKED_CAST")
        val back = BinaryPlist.parse(BinaryPlist.encode(value)) as Map<String, Any?>
        assertEquals("车机", back["name"])
        assertEquals(7000L, (back["port"] as Number).toLong())
        assertEquals(listOf(true, false), back["flags"])
        assertArrayEquals(byteArrayOf(1, 2, 3), back["key"] as ByteArray)
    }
}
