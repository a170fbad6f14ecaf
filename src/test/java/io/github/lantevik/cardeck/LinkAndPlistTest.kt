/*
 * BinaryPlist's encode/parse round trip.
 */
package io.github.lantevik.cardeck

import io.github.lantevik.cardeck.airplay.BinaryPlist
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class LinkAndPlistTest {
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
