/*
 * Models an integer rectangle with exclusive right and bottom edges, supporting clipping against
 * another rect and centered, aspect-preserving placement of a source size.
 */
package io.github.lantevik.cardeck.video

import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

data class VideoRect(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int
) {
    fun intersect(other: VideoRect): VideoRect? {
        val left = maxOf(x, other.x)
        val top = maxOf(y, other.y)
        val right = minOf(x + width, other.x + other.width)
        val bottom = minOf(y + height, other.y + other.height)

        // Rects that only touch, such as x 0..10 and 10..20, give right equal to left and return
        // null.
        return if (right > left && bottom > top) {
            VideoRect(left, top, right - left, bottom - top)
        } else {
            null
        }
    }

    // Scales the source size to fit inside this rect, keeping its aspect ratio, and centers it.
    fun fit(sourceWidth: Int, sourceHeight: Int): VideoRect {
        // The smaller axis ratio wins: 1920x1080 into 100x100 gives scale 100/1920, so 100x56
        // placed at y offset 22.
        val scale = minOf(width.toDouble() / sourceWidth, height.toDouble() / sourceHeight)
        // Clamping keeps rounding from overshooting this rect.
        val fittedWidth = (sourceWidth * scale).roundToInt().coerceIn(1, width)
        val fittedHeight = (sourceHeight * scale).roundToInt().coerceIn(1, height)
        return VideoRect(
            x = x + (width - fittedWidth) / 2,
            y = y + (height - fittedHeight) / 2,
            width = fittedWidth,
            height = fittedHeight
        )
    }

    override fun toString(): String = "${width}x${height}+${x}+${y}"
}
