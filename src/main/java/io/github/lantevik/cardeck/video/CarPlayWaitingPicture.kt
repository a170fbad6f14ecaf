/*
 * Draws one placeholder picture (a dark background with two centred lines of text) onto an
 * encoder's input surface and returns the first key frame the encoder emits for it. The encoder is
 * sized to the target display, and a canvas wrapper paints into its surface, latches and draws
 * that frame, and then input is finished. Output is then polled for a short time. The
 * `interrupted` callback is checked before drawing, after drawing and on every poll, and any
 * positive check ends the call with null.
 */
package io.github.lantevik.cardeck.video

import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import java.io.IOException
import kotlin.math.min

internal object CarPlayWaitingPicture {
    fun encode(
        display: CarPlayDisplay?,
        interrupted: () -> Boolean,
    ): NativeFrame? {
        // With no display, the picture is built for a full 1280x720 target at 30 fps.
        val target = display ?: CarPlayDisplay.full(1280, 720, 30)
        val raw = CarPlayPicture.raw(target.width, target.height)
        return CarPlaySurfaceEncoder(raw, target.fps).use encoder@{ encoder ->
            if (interrupted()) return@encoder null
            val canvasWidth = encoder.picture.canvasWidth
            val canvasHeight = encoder.picture.canvasHeight
            CarPlayCanvas(
                CarPlayPicture.raw(canvasWidth, canvasHeight),
                encoder.surface,
            ).use { canvas ->
                canvas.input.lockCanvas(null).also { pixels ->
                    try {
                        pixels.drawColor(Color.rgb(0x16, 0x19, 0x1D))
                        // Drawing uses target coordinates, so the encoder's canvas may differ in
                        // size; for example, a 1920x1080 canvas against a 1280x720 target scales
                        // by 1.5 on both axes.
                        pixels.scale(
                            canvasWidth / target.width.toFloat(),
                            canvasHeight / target.height.toFloat(),
                        )
                        val safe = target.safe
                        val centerX = safe.x + safe.width / 2f
                        val centerY = safe.y + safe.height / 2f
                        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                        paint.color = Color.WHITE
                        paint.textAlign = Paint.Align.CENTER
                        // Text size is bounded by both the height and the width of the safe area;
                        // for a 1280x720 safe area it is min(61.2, 116.4) = 61.2.
                        paint.textSize = min(safe.height * 0.085f, safe.width / 11f)
                        pixels.drawText("车机已连接", centerX, centerY - paint.textSize * 0.15f, paint)
                        // The second line reuses the same paint at 70% size, so 61.2 becomes about
                        // 42.8 and its offset below the centre grows with it.
                        paint.textSize *= 0.70f
                        paint.color = Color.rgb(0xCD, 0xD2, 0xD9)
                        pixels.drawText(
                            "正在等待手机车联画面…",
                            centerX,
                            centerY + paint.textSize * 1.5f,
                            paint,
                        )
                    } finally {
                        // Unlocking in `finally` posts the buffer even if drawing throws, so the
                        // surface is never left locked.
                        canvas.input.unlockCanvasAndPost(pixels)
                    }
                }
                if (interrupted()) return@encoder null
                canvas.latchDecodedFrame()
                canvas.draw(System.nanoTime())
                encoder.finishInput()
                val deadline = SystemClock.elapsedRealtime() + 450L
                val drained = ArrayList<NativeFrame>()
                var key: NativeFrame? = null
                // Polls every 4 ms for up to 450 ms, and frames drained before a key frame are
                // discarded.
                while (!interrupted() && SystemClock.elapsedRealtime() < deadline) {
                    encoder.drain(drained)
                    key = drained.firstOrNull { frame -> frame.key }
                    if (key != null) break
                    drained.clear()
                    Thread.sleep(4)
                }
                // If no key frame arrives, an interruption gives null; a plain timeout throws.
                if (key != null) key else if (interrupted()) null else throw IOException("Waiting picture encoder produced no IDR")
            }
        }
    }
}
