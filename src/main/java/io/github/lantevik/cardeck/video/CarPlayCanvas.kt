/*
 * Renders decoded video into an encoder's input surface with OpenGL ES 2 and can overlay a notice
 * card on it. The constructor makes an EGL context current on the calling thread, so every later
 * call must run on that thread. The decoder writes into input, whose SurfaceTexture signals a
 * separate handler thread. latchDecodedFrame waits for that signal and latches the frame and its
 * transform, and draw paints it into the content rectangle and stamps its presentation time before
 * swapping. showNotice and hideNotice toggle the overlay through a bounds uniform that the
 * fragment shader reads.
 */
package io.github.lantevik.cardeck.video

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

internal class CarPlayCanvas(private val picture: CarPlayPicture, encoderSurface: Surface) : Closeable {
    /**
     * Name of the GL_TEXTURE_2D holding the notice card; 0 means none is allocated.
     */
    private var noticeTexture = 0
    private var display: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var context: EGLContext = EGL14.EGL_NO_CONTEXT
    private var window: EGLSurface = EGL14.EGL_NO_SURFACE
    private val callbacks = HandlerThread("carplay-frame-ready")
    /**
     * With capacity 1, offer drops extra signals, so several frames arriving between latches
     * collapse into one wake-up and updateTexImage then takes the newest.
     */
    private val available = ArrayBlockingQueue<Unit>(1)
    /**
     * Filled by getTransformMatrix in latchDecodedFrame and uploaded by draw, so a frame must be
     * latched before the first draw.
     */
    private val matrix = FloatArray(16)
    private var noticeBoundsUniform = -1
    /**
     * Four vertices of x, y, u, v floats make 16 floats of 4 bytes, which is 64 bytes. They form a
     * triangle strip over all of clip space, direct and in native order as glVertexAttribPointer
     * requires.
     */
    private val vertices: FloatBuffer = ByteBuffer.allocateDirect(64)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .apply {
            put(
                floatArrayOf(
                    -1f, -1f, 0f, 0f,
                    1f, -1f, 1f, 0f,
                    -1f, 1f, 0f, 1f,
                    1f, 1f, 1f, 1f,
                ),
            )
            rewind()
        }
    private var textureId = 0
    private var texture: SurfaceTexture? = null
    private var surface: Surface? = null
    private var program = 0

    val input: Surface
        get() = checkNotNull(surface)

    init {
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            check(display != EGL14.EGL_NO_DISPLAY)
            val version = IntArray(2)
            check(EGL14.eglInitialize(display, version, 0, version, 1))
            val configs = arrayOfNulls<EGLConfig>(1)
            // Asks for an RGB888 ES2 window config marked recordable, so that its surface can feed
            // a video encoder.
            val attributes = intArrayOf(
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE,
            )
            val count = IntArray(1)
            check(
                EGL14.eglChooseConfig(
                    display,
                    attributes,
                    0,
                    configs,
                    0,
                    1,
                    count,
                    0,
                ) && count[0] > 0,
            )
            context = EGL14.eglCreateContext(
                display,
                configs[0],
                EGL14.EGL_NO_CONTEXT,
                intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE),
                0,
            )
            check(context != EGL14.EGL_NO_CONTEXT)
            window = EGL14.eglCreateWindowSurface(
                display,
                configs[0],
                encoderSurface,
                intArrayOf(EGL14.EGL_NONE),
                0,
            )
            check(window != EGL14.EGL_NO_SURFACE && EGL14.eglMakeCurrent(display, window, window, context))
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            textureId = ids[0]
            // External textures allow no mipmaps and only clamp-to-edge wrapping, so these
            // settings stay within that; linear filtering smooths scaling into the content
            // rectangle.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
            GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR,
            )
            GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR,
            )
            GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE,
            )
            GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE,
            )
            callbacks.start()
            val st = SurfaceTexture(textureId)
            st.setDefaultBufferSize(picture.sourceWidth, picture.sourceHeight)
            // The listener runs on the callbacks thread, so it can signal while the rendering
            // thread is blocked in latchDecodedFrame.
            st.setOnFrameAvailableListener(
                { available.offer(Unit) },
                Handler(callbacks.looper),
            )
            texture = st
            surface = Surface(st)
            program = GLES20.glCreateProgram()
            GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX))
            GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT))
            GLES20.glLinkProgram(program)
            val linked = IntArray(1)
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0)
            check(linked[0] == GLES20.GL_TRUE) { GLES20.glGetProgramInfoLog(program) }
            GLES20.glUseProgram(program)
            // Positions start at float 0 and texture coordinates at float 2 of each vertex.
            attribute("aPosition", 0)
            attribute("aTexCoord", 2)
            // The decoded frame samples from texture unit 0 and the notice card from unit 1.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0)
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uNotice"), 1)
            noticeBoundsUniform = GLES20.glGetUniformLocation(program, "uNoticeBounds")
            check(GLES20.glGetError() == GLES20.GL_NO_ERROR)
        } catch (error: Exception) {
            // A failure part-way frees what was built so far; close can do this because it
            // compares each handle with its EGL_NO_* sentinel first.
            close()
            throw error
        }
    }

    /**
     * Throws IOException if no frame arrives within 350 ms. Otherwise updateTexImage replaces the
     * external texture's contents, and the matching transform is saved for draw.
     */
    fun latchDecodedFrame() {
        if (available.poll(350, TimeUnit.MILLISECONDS) == null) throw IOException("Decoder surface timed out")
        val frame = checkNotNull(texture)
        frame.updateTexImage()
        frame.getTransformMatrix(matrix)
    }

    fun showNotice(message: String, path: String): NoticeTargets {
        val card = CarPlayResolutionCard.render(message, path)
        try {
            // The shader reads these bounds as fractions of the content rectangle with the origin
            // at its top-left.
            val bounds = NoticeBounds.fit(picture.content, card.bitmap.width, card.bitmap.height)
            // Unit 1 holds the card so that the decoded frame's binding on unit 0 is left alone;
            // the finally block restores unit 0 as active.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
            deleteNoticeTexture()
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            noticeTexture = ids[0]
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, noticeTexture)
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR,
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR,
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE,
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE,
            )
            // The texture receives a copy of the pixels, so the bitmap can be recycled in the
            // finally block.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, card.bitmap, 0)
            check(GLES20.glGetError() == GLES20.GL_NO_ERROR) { "CarPlay notice texture upload failed" }
            GLES20.glUniform4f(
                noticeBoundsUniform,
                bounds.left,
                bounds.top,
                bounds.width,
                bounds.height,
            )
            return NoticeTargets(bounds, card.confirm.inside(bounds))
        } finally {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            card.bitmap.recycle()
        }
    }

    fun hideNotice() {
        // A zero width makes the shader skip the overlay from the next draw on.
        GLES20.glUniform4f(noticeBoundsUniform, 0f, 0f, 0f, 0f)
        deleteNoticeTexture()
    }

    private fun deleteNoticeTexture() {
        if (noticeTexture != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(noticeTexture), 0)
            noticeTexture = 0
        }
    }

    fun draw(presentationNs: Long) {
        GLES20.glUniformMatrix4fv(
            GLES20.glGetUniformLocation(program, "uMatrix"),
            1,
            false,
            matrix,
            0,
        )
        // Opaque black fills the canvas outside the content rectangle.
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        val r = picture.content
        // Converts the top-left-origin rectangle to GL's bottom-left origin: with canvasHeight
        // 720, y 40 and height 600, the viewport starts at y 80.
        GLES20.glViewport(r.x, picture.canvasHeight - r.y - r.height, r.width, r.height)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        check(GLES20.glGetError() == GLES20.GL_NO_ERROR) { "CarPlay canvas draw failed" }
        // Set before the swap so the timestamp applies to the frame being queued to the encoder.
        check(EGLExt.eglPresentationTimeANDROID(display, window, presentationNs))
        check(EGL14.eglSwapBuffers(display, window)) { "CarPlay canvas swap failed" }
    }

    private fun attribute(name: String, offset: Int) {
        val position = GLES20.glGetAttribLocation(program, name)
        vertices.position(offset)
        // A 16-byte stride steps one whole vertex, and the buffer's current position gives the
        // attribute's start.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertices)
        GLES20.glEnableVertexAttribArray(position)
    }

    private fun shader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val compiled = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
        check(compiled[0] == GLES20.GL_TRUE) { GLES20.glGetShaderInfoLog(shader) }
        return shader
    }

    override fun close() {
        // The decoder surface and SurfaceTexture are released before the thread that delivers
        // their callbacks stops.
        surface?.release()
        texture?.release()
        callbacks.quitSafely()
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(
                display,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT,
            )
            if (window != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, window)
            if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context)
            EGL14.eglTerminate(display)
            EGL14.eglReleaseThread()
        }
    }

    private companion object {
        /**
         * vTexCoord applies the SurfaceTexture transform so the frame is sampled with the right
         * orientation and crop. vContent is the 0..1 position in the content rectangle measured
         * from its top, which places the notice.
         */
        const val VERTEX = """
            attribute vec4 aPosition;
            attribute vec4 aTexCoord;
            uniform mat4 uMatrix;
            varying vec2 vTexCoord;
            varying vec2 vContent;
            void main() {
                gl_Position = aPosition;
                vTexCoord = (uMatrix * aTexCoord).xy;
                vContent = vec2(aTexCoord.x, 1.0 - aTexCoord.y);
            }
        """
        /**
         * Inside the bounds, p maps the fragment into the card's 0..1 space: bounds (0.25, 0.1,
         * 0.5, 0.2) take vContent (0.5, 0.2) to p (0.5, 0.5). The card is blended over the frame
         * as premultiplied alpha.
         */
        const val FRAGMENT = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            uniform samplerExternalOES uTexture;
            uniform sampler2D uNotice;
            uniform vec4 uNoticeBounds;
            varying vec2 vTexCoord;
            varying vec2 vContent;
            void main() {
                gl_FragColor = texture2D(uTexture, vTexCoord);
                if (uNoticeBounds.z > 0.0) {
                    vec2 p = (vContent - uNoticeBounds.xy) / uNoticeBounds.zw;
                    if (all(greaterThanEqual(p, vec2(0.0))) && all(lessThan(p, vec2(1.0)))) {
                        vec4 card = texture2D(uNotice, p);
                        gl_FragColor = card + (1.0 - card.a) * gl_FragColor;
                    }
                }
            }
        """
    }
}
