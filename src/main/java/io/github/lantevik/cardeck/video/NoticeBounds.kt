/*
 * Describes rectangles as fractions of an enclosing area. contains tests a point against half-open
 * edges. inside maps a rectangle given relative to a parent into the parent's own coordinates. fit
 * sizes and centres a bitmap in the content area.
 */
package io.github.lantevik.cardeck.video

internal data class NoticeBounds(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
) {
    fun contains(x: Double, y: Double) = x >= left && x < left + width && y >= top && y < top + height

    fun inside(parent: NoticeBounds) = NoticeBounds(
        left = parent.left + left * parent.width,
        top = parent.top + top * parent.height,
        width = width * parent.width,
        height = height * parent.height,
    )

    companion object {
        fun fit(content: VideoRect, bitmapWidth: Int, bitmapHeight: Int): NoticeBounds {
            // Example: with 1000x500 content and a 400x200 bitmap the three limits are 2.15, 2.1
            // and 1.85. The minimum 1.85 gives fractions 0.74x0.74 at offset 0.13, 0.13.
            val scale = minOf(
                content.width * 0.86f / bitmapWidth.toFloat(),
                content.height * 0.84f / bitmapHeight.toFloat(),
                content.height * 1.48f / bitmapWidth.toFloat(),
            )
            val width = bitmapWidth * scale / content.width
            val height = bitmapHeight * scale / content.height
            return NoticeBounds((1f - width) / 2f, (1f - height) / 2f, width, height)
        }
    }
}
