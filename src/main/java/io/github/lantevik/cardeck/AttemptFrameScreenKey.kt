/*
 * Exposes a frame feed's screen-key request as a no-argument function that returns the key.
 */
package io.github.lantevik.cardeck

import io.github.lantevik.cardeck.video.NativeFrameFeed

internal class AttemptFrameScreenKey(
    private val frames: NativeFrameFeed,
) : () -> String {
    override fun invoke(): String =
        frames.requestScreenKey()
}
