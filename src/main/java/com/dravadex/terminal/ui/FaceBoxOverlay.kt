/*
 * Draws a green outline around the latest detected face over the camera preview, redrawing on
 * every display frame. Attaching posts a Choreographer callback that invalidates the view and
 * reposts itself until detach clears the flag and removes it. onDraw takes the face rect and the
 * NV21 frame it was detected in from the app's recognition controller. It then maps the rect,
 * whose axes are swapped relative to the frame, into view coordinates with a center-crop scale.
 */
package com.dravadex.terminal.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Choreographer
import android.view.View
import com.dravadex.terminal.FaceTerminalApp

/**
 * Overlay view that draws a face bounding box on the camera preview.
 * Uses Choreographer for redraws synced to display refresh.
 */
class FaceBoxOverlay @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), Choreographer.FrameCallback {

    private val boxPaint = Paint().apply {
        color = android.graphics.Color.GREEN
        style = Paint.Style.STROKE
        strokeWidth = 4f
        isAntiAlias = true
    }

    private val drawRect = RectF()
    /**
     * Prevents double registration and stops doFrame from reposting after detach.
     */
    private var attached = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!attached) {
            attached = true
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attached = false
        Choreographer.getInstance().removeFrameCallback(this)
    }

    override fun doFrame(frameTimeNanos: Long) {
        // A callback already dispatched when detach ran can still arrive, and this flag ends the
        // loop there.
        if (!attached) return
        invalidate()
        Choreographer.getInstance().postFrameCallback(this)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val app = FaceTerminalApp.instance
        val controller = app.recognitionController ?: return
        val rect = controller.latestFaceRect ?: return

        // Every missing or empty input ends the draw with nothing painted, so the box disappears
        // when there is no face.
        if (rect.isEmpty) return

        // Use the frame that was processed by detection so the dimensions match
        val frame = controller.latestNv21Frame ?: return
        val frameW = frame.width
        val frameH = frame.height
        if (frameW <= 0 || frameH <= 0) return

        val sx = width.toFloat()
        val sy = height.toFloat()

        // The face rect is in the rotated frame, which is H x W
        val rotatedW = frameH.toFloat()
        val rotatedH = frameW.toFloat()

        // Center-crop scale so the rotated frame fills the view
        val scaleX = sx / rotatedW
        val scaleY = sy / rotatedH
        // For example, a 1280x720 frame becomes 720x1280 after rotation. In a 1080x2000 view,
        // scaleX is 1.5 and scaleY is 1.5625; the larger wins, the width becomes 1125, and offsetX
        // is 22.5, cropping 22.5 px on each side.
        val scale = maxOf(scaleX, scaleY)

        val offsetX = (rotatedW * scale - sx) / 2f
        val offsetY = (rotatedH * scale - sy) / 2f

        // Swap axes: rect (x, y) -> view (y, x)
        drawRect.set(
            rect.top * scale - offsetX,
            rect.left * scale - offsetY,
            rect.bottom * scale - offsetX,
            rect.right * scale - offsetY
        )

        canvas.drawRect(drawRect, boxPaint)
    }
}
