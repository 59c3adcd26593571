/*
 * Draws 320x240 ARGB test pictures in code. empty() fills the whole picture with one light
 * background colour, and face() paints a portrait over that same picture, so both share exactly
 * the same background.
 */
package com.dravadex.terminal.faceengine

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/** Test pictures drawn in code, as the face SDK's stand-in finds faces in them. */
object TestFaces {
    /** A 320x240 picture of the plain background, without a face. */
    @JvmStatic
    fun empty(): Bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 205, 210)) }

    /** A 320x240 portrait: hair, an oval face with eyes and mouth centred at x = cx. */
    @JvmStatic
    fun face(skin: Int, hair: Int, cx: Float): Bitmap {
        val bitmap = empty()
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = hair
        canvas.drawOval(cx - 62, 20f, cx + 62, 150f, paint)
        paint.color = skin
        // The skin oval is painted after the hair oval and is narrower, so hair shows only above y
        // = 40 and in a 7-pixel rim on each side. A cx below 62 or above 258 pushes the hair past
        // the picture's edge.
        canvas.drawOval(cx - 55, 40f, cx + 55, 220f, paint)
        paint.color = Color.rgb(40, 30, 30)
        canvas.drawCircle(cx - 22, 110f, 9f, paint)
        canvas.drawCircle(cx + 22, 110f, 9f, paint)
        paint.color = Color.rgb(170, 60, 60)
        canvas.drawRect(cx - 25, 170f, cx + 25, 180f, paint)
        return bitmap
    }
}
