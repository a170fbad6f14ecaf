/*
 * Draws a notice card into an 840-pixel-wide bitmap: a bold title, the message, a tinted path line
 * and a right-aligned confirm button. Every text block is laid out with StaticLayout before
 * anything is drawn, so the total height is known when the bitmap is allocated. The blocks are
 * then drawn top to bottom with fixed gaps. The button rectangle is returned as fractions of the
 * bitmap size, so callers can hit-test it however the image is scaled.
 */
package io.github.lantevik.cardeck.video

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

internal object CarPlayResolutionCard {
    data class Image(val bitmap: Bitmap, val confirm: NoticeBounds)

    fun render(message: String, path: String): Image {
        val width = 840; val pad = 36
        val title = paragraph(width, pad, "投屏分辨率", 37f, Color.WHITE, true)
        val body = paragraph(width, pad, message, 29f, Color.WHITE)
        val detail = paragraph(width, pad, path, 28f, Color.rgb(198, 221, 255))
        val ok = paragraph(width, pad, "我知道了", 28f, Color.WHITE, true)
        /**
         * The 92 extra pixels are the three gaps after title, body and detail (18 + 16 + 24 = 58)
         * plus the button's 34 pixels of vertical padding.
         */
        val height = pad * 2 + title.height + body.height + detail.height + ok.height + 92
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).also { canvas ->
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(247, 31, 40, 52) }
            canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), 28f, 28f, paint)
            var y = pad.toFloat()
            y = draw(pad, canvas, y, title) + 18f
            y = draw(pad, canvas, y, body) + 16f
            y = draw(pad, canvas, y, detail) + 24f
            val right = (width - pad).toFloat()
            // The button is as wide as the first line of its text plus 26 pixels of padding on
            // each side, and it ends at the right padding edge.
            val left = right - ok.getLineWidth(0) - 52f
            paint.color = Color.rgb(8, 100, 218)
            canvas.drawRoundRect(left, y, right, y + ok.height + 34f, 15f, 15f, paint)
            val button = NoticeBounds(left / width, y / height, (right - left) / width,
                (ok.height + 34f) / height)
            draw(pad, canvas, y + 17f, ok, left + 26f)
            return Image(bitmap, button)
        }
    }

    private fun paragraph(
        width: Int,
        pad: Int,
        text: String,
        size: Float,
        color: Int,
        bold: Boolean = false,
    ): StaticLayout {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size; this.color = color
            typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, width - pad * 2)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false)
            .setLineSpacing(4f, 1f).build()
    }

    private fun draw(
        pad: Int,
        canvas: Canvas,
        y: Float,
        layout: StaticLayout,
        x: Float = pad.toFloat(),
    ): Float {
        canvas.save(); canvas.translate(x, y); layout.draw(canvas); canvas.restore()
        return y + layout.height
    }
}
