/*
 * Chooses the capture size and frame rate for the video source. The frame rate is always the
 * display's, or 30 when there is no display; the size falls back to 1280x720 whenever the chosen
 * source is missing or invalid.
 */
package io.github.lantevik.cardeck.video

data class CarPlaySourceRequest(val width: Int, val height: Int, val fps: Int) {
    companion object {
        const val DEFAULT_WIDTH = 1280
        const val DEFAULT_HEIGHT = 720

        internal fun select(
            display: CarPlayDisplay?,
            carWithLegacy: Boolean,
            carWithSize: Pair<Int, Int>? = null,
        ): CarPlaySourceRequest {
            // In legacy mode the display size is ignored: carWithSize must exist and pass
            // CarWithVideoSize.valid.
            val size = if (carWithLegacy) {
                val (width, height) = carWithSize ?: return CarPlaySourceRequest(
                    DEFAULT_WIDTH,
                    DEFAULT_HEIGHT,
                    display?.fps ?: 30,
                )
                if (!CarWithVideoSize.valid(width, height)) return CarPlaySourceRequest(
                    DEFAULT_WIDTH,
                    DEFAULT_HEIGHT,
                    display?.fps ?: 30,
                )
                Pair(width, height)
            } else display?.takeIf { validSize(it.width, it.height) }?.let {
                Pair(it.width, it.height)
            } ?: Pair(DEFAULT_WIDTH, DEFAULT_HEIGHT)
            return CarPlaySourceRequest(size.first, size.second, display?.fps ?: 30)
        }

        /**
         * Sizes must be even and from 16 to 4096 on each side, so 1281x720 fails.
         */
        internal fun validSize(width: Int, height: Int) =
            width in 16..4096 && height in 16..4096 && width % 2 == 0 && height % 2 == 0
    }
}
