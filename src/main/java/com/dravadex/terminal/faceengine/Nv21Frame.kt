/*
 * Raw frame bytes with their size; timestamp defaults to creation time and rotation to 0.
 */
package com.dravadex.terminal.faceengine

data class Nv21Frame(
    val data: ByteArray,
    val width: Int,
    val height: Int,
    val timestamp: Long = System.currentTimeMillis(),
    val rotation: Int = 0
)
