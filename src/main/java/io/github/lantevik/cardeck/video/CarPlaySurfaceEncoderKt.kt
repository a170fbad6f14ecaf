/*
 * Stops and then releases a codec, ignoring a failure in either step; null is a no-op.
 */
package io.github.lantevik.cardeck.video

import android.media.MediaCodec

internal fun releaseCodec(codec: MediaCodec?) {
    if (codec == null) return
    runCatching { codec.stop() }
    runCatching { codec.release() }
}
