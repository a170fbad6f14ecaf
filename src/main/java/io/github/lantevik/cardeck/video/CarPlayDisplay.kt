/*
 * Describes a CarPlay screen's size, frame-rate limit, and active and safe rectangles; full makes
 * both rectangles cover the whole screen.
 */
package io.github.lantevik.cardeck.video

data class CarPlayDisplay(
    val width: Int,
    val height: Int,
    val maxFps: Int,
    val active: VideoRect,
    val safe: VideoRect,
) {
    /**
     * Capped at 30, e.g. maxFps 60 gives 30.
     */
    val fps: Int
        get() = minOf(30, maxFps)
    val canvas: VideoRect
        get() = VideoRect(0, 0, width, height)

    companion object {
        fun full(
            width: Int,
            height: Int,
            maxFps: Int,
        ): CarPlayDisplay = VideoRect(0, 0, width, height).let {
            CarPlayDisplay(
                width,
                height,
                maxFps,
                it,
                it,
            )
        }
    }
}
