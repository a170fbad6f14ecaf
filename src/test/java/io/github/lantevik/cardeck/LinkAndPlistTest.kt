/*
 * BinaryPlist's encode/parse round trip, a negative number included (bplist's 1-, 2- and 4-byte
 * integers are unsigned), and ConsumerKeys reading a car's media keys from its HID descriptor.
 */
package io.github.lantevik.cardeck

import android.view.KeyEvent
import io.github.lantevik.cardeck.airplay.BinaryPlist
import io.github.lantevik.cardeck.input.ConsumerKeys
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class LinkAndPlistTest {
    @Test
    fun plistRoundTrip() {
        val value = mapOf("name" to "车机", "port" to 7000L, "offset" to -1, "flags" to listOf(true, false), "key" to byteArrayOf(1, 2, 3))
        @Suppress("UNCHECKED_CAST")
        val back = BinaryPlist.parse(BinaryPlist.encode(value)) as Map<String, Any?>
        assertEquals("车机", back["name"])
        assertEquals(7000L, (back["port"] as Number).toLong())
        assertEquals(-1L, (back["offset"] as Number).toLong())
        assertEquals(listOf(true, false), back["flags"])
        assertArrayEquals(byteArrayOf(1, 2, 3), back["key"] as ByteArray)
    }

    @Test
    fun consumerArrayKeysStartAtTheLogicalMinimum() {
        // Usage Page (Consumer), Usage (Consumer Control), Collection; Logical Minimum 1, Usages
        // Next, Previous, Stop; one 8-bit array Input; End Collection.
        val descriptor = byteArrayOf(0x05, 0x0C, 0x09, 0x01, 0xA1.toByte(), 0x01, 0x15, 0x01, 0x25, 0x03,
            0x09, 0xB5.toByte(), 0x09, 0xB6.toByte(), 0x09, 0xB7.toByte(), 0x75, 0x08, 0x95.toByte(), 0x01,
            0x81.toByte(), 0x00, 0xC0.toByte())
        val keys = ConsumerKeys.parseDescriptor(descriptor)!!
        assertEquals(listOf(0xB5), keys.usagesFor(byteArrayOf(1)))
        assertEquals(listOf(0xB7), keys.usagesFor(byteArrayOf(3)))
        assertEquals(KeyEvent.KEYCODE_MEDIA_STOP, ConsumerKeys.keyCodeFor(0xB7))
    }
}
