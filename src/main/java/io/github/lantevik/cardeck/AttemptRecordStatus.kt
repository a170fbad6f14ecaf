/*
 * Reads the AirPlay client's record status, which may be null, through a no-argument function.
 */
package io.github.lantevik.cardeck

import io.github.lantevik.cardeck.airplay.AirPlayClient

internal class AttemptRecordStatus(
    private val airPlay: AirPlayClient,
) : () -> Int? {
    override fun invoke(): Int? = airPlay.recordStatus()
}
