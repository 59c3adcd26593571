/*
 * One-method listener; its Boolean carries only the new presence state.
 */
package com.dravadex.terminal.faceengine

/** Told when the first face appears and when the last tracked face is gone. */
interface FacePresenceCallback {
    fun onFacePresenceChanged(hasFaces: Boolean)
}
