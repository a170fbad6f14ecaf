/*
 * Maps a source video frame onto a display canvas, where content is the rect the source is drawn
 * into. fitted places content inside the display's safe area. resizeCanvas rescales content to a
 * new canvas size. sourcePoint maps a normalized canvas point back to normalized source
 * coordinates.
 */
package io.github.lantevik.cardeck.video

import kotlin.math.roundToInt

data class CarPlayPicture(
    val sourceWidth: Int,
    val sourceHeight: Int,
    val canvasWidth: Int,
    val canvasHeight: Int,
    val content: VideoRect
) {
    fun resizeCanvas(width: Int, height: Int): CarPlayPicture {
        val sx = width / canvasWidth.toDouble()
        val sy = height / canvasHeight.toDouble()
        // Edges are scaled and clamped so the rect stays inside the new canvas with at least one
        // pixel each way; for example, with the canvas going from 800 to 1600, x 100 and width 600
        // become left 200 and right 1400.
        val left = (content.x * sx).roundToInt().coerceAtMost(width - 1)
        val top = (content.y * sy).roundToInt().coerceAtMost(height - 1)
        val right = ((content.x + content.width) * sx).roundToInt().coerceIn(left + 1, width)
        val bottom = ((content.y + content.height) * sy).roundToInt().coerceIn(top + 1, height)
        val scaled = VideoRect(left, top, right - left, bottom - top)
        return copy(
            canvasWidth = width,
            canvasHeight = height,
            content = scaled.fit(sourceWidth, sourceHeight)
        )
    }

    fun sourcePoint(x: Double, y: Double): Pair<Double, Double>? {
        // x and y are fractions of the canvas; for example, with a canvas 1000 wide, content x 100
        // and width 800, x 0.5 gives (500 - 100) / 800 = 0.5. Points outside content return null.
        val sx = (x * canvasWidth - content.x) / content.width.toDouble()
        val sy = (y * canvasHeight - content.y) / content.height.toDouble()
        return if (sx in 0.0..1.0 && sy in 0.0..1.0) sx to sy else null
    }

    companion object {
        /**
         * The source fills the whole canvas with no offset and no scaling.
         */
        fun raw(width: Int, height: Int) = CarPlayPicture(
            sourceWidth = width,
            sourceHeight = height,
            canvasWidth = width,
            canvasHeight = height,
            content = VideoRect(0, 0, width, height)
        )

        fun fitted(sourceWidth: Int, sourceHeight: Int, display: CarPlayDisplay) = CarPlayPicture(
            sourceWidth = sourceWidth,
            sourceHeight = sourceHeight,
            canvasWidth = display.width,
            canvasHeight = display.height,
            content = display.safe.fit(sourceWidth, sourceHeight)
        )
    }
}
