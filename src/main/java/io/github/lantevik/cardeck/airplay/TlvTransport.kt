/*
 * As a fun interface it can be supplied as a lambda, and transport failures surface as
 * IOException.
 */
package io.github.lantevik.cardeck.airplay

import java.io.IOException

/**
 * Sends a TLV8 request body to the given path and returns the response
 * body.
 */
fun interface TlvTransport {
    @Throws(IOException::class)
    fun exchange(path: String, body: ByteArray): ByteArray
}
