/*
 * Links an overlay id to a person id and an integer x, y, width, height box.
 */
package com.dravadex.terminal.faceengine

data class OverlayInfo(
    val overlayId: String,
    val personId: String,
    val x: Int, val y: Int,
    val width: Int, val height: Int
)
