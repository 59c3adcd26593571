/*
 * Keeps the newest NV21 frame handed over from the camera thread. On each GL draw pass it uploads
 * the frame's luma and interleaved V/U planes into two textures and draws one full-view quad,
 * whose texture coordinates do the transpose and crop. onSurfaceCreated builds the program and
 * textures, and onSurfaceChanged records the view size; onDrawFrame needs both before it draws.
 * Texture storage is reallocated only when frame dimensions change; otherwise the planes are
 * replaced in place. Only a clear happens when there is no frame, the program failed to build, or
 * the frame is too short.
 */
package com.dravadex.terminal.ui

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.util.Log
import com.dravadex.terminal.faceengine.Nv21Frame
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Camera preview renderer. Draws the latest NV21 frame (luma texture + V/U texture, converted to
 * RGB in the fragment shader) transposed, frame x along the view's height and frame y along its
 * width, and centre-cropped to fill the view, which is the mapping FaceBoxOverlay draws its box
 * with.
 */
class PreviewGLRenderer : GLSurfaceView.Renderer {

    companion object {
        private const val TAG = "PreviewGLRenderer"

        /**
         * Passes quad positions through unchanged; all of the mapping is done by the per-corner
         * texture coordinates.
         */
        private const val VERTEX_SHADER = """
            attribute vec2 aPosition;
            attribute vec2 aTexCoord;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = vec4(aPosition, 0.0, 1.0);
                vTexCoord = aTexCoord;
            }
        """

        // BT.601 studio range; the V/U texture holds V in luminance and U in alpha.
        private const val FRAGMENT_SHADER = """
            precision mediump float;
            varying vec2 vTexCoord;
            uniform sampler2D uTexY;
            uniform sampler2D uTexVu;
            void main() {
                float y = 1.1643 * (texture2D(uTexY, vTexCoord).r - 0.0625);
                vec4 vu = texture2D(uTexVu, vTexCoord);
                float v = vu.r - 0.5;
                float u = vu.a - 0.5;
                gl_FragColor = vec4(y + 1.5958 * v, y - 0.3917 * u - 0.8129 * v, y + 2.017 * u, 1.0);
            }
        """

        /** Full-view quad as a triangle strip: bottom-left, bottom-right, top-left, top-right. */
        private val QUAD = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    }

    @Volatile
    private var pendingFrame: Nv21Frame? = null

    /**
     * Zero when building failed, which onDrawFrame treats as nothing to draw.
     */
    private var program = 0
    private val textures = IntArray(2)
    /**
     * Size of the frame last uploaded; a mismatch makes upload allocate new texture storage.
     */
    private var texWidth = 0
    private var texHeight = 0
    private var viewWidth = 0
    private var viewHeight = 0

    /**
     * Direct staging buffers, reused across frames while the plane sizes stay the same.
     */
    private var yBuffer: ByteBuffer? = null
    private var vuBuffer: ByteBuffer? = null
    private val vertexBuffer: FloatBuffer = floatBuffer(QUAD)
    /**
     * Filled on every draw by updateTexCoords; it starts as eight zeros.
     */
    private val texCoordBuffer: FloatBuffer = floatBuffer(FloatArray(8))

    /** Called from the camera thread; the GL thread draws the newest frame on its next pass. */
    fun submitFrame(frame: Nv21Frame) {
        pendingFrame = frame
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        // This runs again whenever the GL context is recreated, since program and texture names
        // from a lost context are no longer valid.
        program = buildProgram()
        GLES20.glGenTextures(2, textures, 0)
        for (tex in textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        }
        // A new GL context has no texture storage yet.
        texWidth = 0
        texHeight = 0
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
        viewWidth = width
        viewHeight = height
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        // The pending frame is not cleared, so the last frame is redrawn on every pass until a
        // newer one arrives.
        val frame = pendingFrame ?: return
        if (program == 0 || frame.width <= 0 || frame.height <= 0 || viewWidth <= 0 || viewHeight <= 0) return
        val w = frame.width
        val h = frame.height
        // NV21 needs w*h luma bytes plus w*h/2 chroma bytes, e.g. 640x480 needs 307200 + 153600 =
        // 460800.
        if (frame.data.size < w * h + w * h / 2) return

        upload(frame)
        // Recomputed on every draw because either the view size or the frame size may have
        // changed.
        updateTexCoords(w, h)

        GLES20.glUseProgram(program)
        val aPosition = GLES20.glGetAttribLocation(program, "aPosition")
        val aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord")
        GLES20.glEnableVertexAttribArray(aPosition)
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer)
        GLES20.glEnableVertexAttribArray(aTexCoord)
        GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer)

        // Unit 0 carries luma and unit 1 the V/U pairs, matching the sampler uniforms set right
        // after each bind.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexY"), 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1])
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexVu"), 1)

        // Four vertices drawn as a strip form the two triangles that cover the view.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(aPosition)
        GLES20.glDisableVertexAttribArray(aTexCoord)
    }

    /** Luma as a w x h luminance texture, the V/U pairs as a w/2 x h/2 luminance-alpha texture. */
    private fun upload(frame: Nv21Frame) {
        val w = frame.width
        val h = frame.height
        val ySize = w * h
        // Odd sizes round down, e.g. 641x481 gives 320*240*2 = 153600 chroma bytes.
        val vuSize = (w / 2) * (h / 2) * 2
        // A buffer is reused only when its capacity exactly equals the plane size, so any size
        // change allocates a new one.
        val yBuf = yBuffer?.takeIf { it.capacity() == ySize } ?: ByteBuffer.allocateDirect(ySize).also { yBuffer = it }
        val vuBuf = vuBuffer?.takeIf { it.capacity() == vuSize } ?: ByteBuffer.allocateDirect(vuSize).also { vuBuffer = it }
        yBuf.clear()
        // Position is reset to 0 so GL reads the plane from the start of the buffer.
        yBuf.put(frame.data, 0, ySize).position(0)
        vuBuf.clear()
        // The V/U plane starts directly after the luma plane, at offset w*h.
        vuBuf.put(frame.data, ySize, vuSize).position(0)

        // Rows are tightly packed, and row widths such as w or w/2 two-byte texels need not be
        // multiples of 4 bytes.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
        // A new GL context resets texWidth to 0, so the first upload in it always allocates
        // storage.
        val resized = w != texWidth || h != texHeight
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
        if (resized) {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, yBuf)
        } else {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, w, h,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, yBuf)
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1])
        if (resized) {
            // Each V/U texel covers a 2x2 block of luma pixels, and linear filtering blends
            // neighbouring texels when they are sampled at full resolution.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, w / 2, h / 2, 0,
                GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, vuBuf)
        } else {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, w / 2, h / 2,
                GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, vuBuf)
        }
        texWidth = w
        texHeight = h
    }

    /**
     * Texture coordinates of the quad's corners. The view shows the frame transposed (H x W) and
     * scaled by max(viewW / H, viewH / W), centred: view (vx, vy) shows frame
     * x = (vy + offsetY) / scale, y = (vx + offsetX) / scale, as in FaceBoxOverlay.
     */
    private fun updateTexCoords(frameW: Int, frameH: Int) {
        // Example: a 1080x1920 view and a 640x480 frame give scale max(1080/480, 1920/640) =
        // max(2.25, 3) = 3. The transposed 480x640 frame becomes 1440x1920, so offsetX =
        // (1440-1080)/2 = 180 px is cropped from each side and offsetY = 0.
        val scale = maxOf(viewWidth.toFloat() / frameH, viewHeight.toFloat() / frameW)
        val offsetX = (frameH * scale - viewWidth) / 2f
        val offsetY = (frameW * scale - viewHeight) / 2f
        val coords = FloatArray(8)
        for (i in 0 until 4) {
            // Clip space has y up; the view's top row is clip y = 1.
            val vx = (QUAD[i * 2] + 1f) / 2f * viewWidth
            val vy = (1f - QUAD[i * 2 + 1]) / 2f * viewHeight
            // Frame x comes from the view's vertical axis and is normalised by frameW; frame y
            // comes from the horizontal axis and is normalised by frameH. In the example, the
            // top-left corner maps to (0, 180/3/480 = 0.125).
            coords[i * 2] = (vy + offsetY) / scale / frameW
            coords[i * 2 + 1] = (vx + offsetX) / scale / frameH
        }
        texCoordBuffer.clear()
        // Resetting to position 0 makes glVertexAttribPointer read the new coordinates from the
        // start.
        texCoordBuffer.put(coords).position(0)
    }

    private fun buildProgram(): Int {
        val vs = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)
        val fs = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER)
        // A failed shader yields 0, which makes onDrawFrame skip drawing for this context.
        if (vs == 0 || fs == 0) return 0
        val prog = GLES20.glCreateProgram()
        GLES20.glAttachShader(prog, vs)
        GLES20.glAttachShader(prog, fs)
        GLES20.glLinkProgram(prog)
        val status = IntArray(1)
        GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, status, 0)
        // On link failure the program is deleted and 0 is returned, the same result as a compile
        // failure.
        if (status[0] == 0) {
            Log.e(TAG, "Program link failed: ${GLES20.glGetProgramInfoLog(prog)}")
            GLES20.glDeleteProgram(prog)
            return 0
        }
        return prog
    }

    private fun compile(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) {
            Log.e(TAG, "Shader compile failed: ${GLES20.glGetShaderInfoLog(shader)}")
            GLES20.glDeleteShader(shader)
            return 0
        }
        return shader
    }

    private fun floatBuffer(values: FloatArray): FloatBuffer =
        ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
            put(values)
            position(0)
        }
}
