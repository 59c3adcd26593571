/*
 * Maps an extraction error code to a log line. For a bad-state code, it also asks the pool to
 * re-initialise the same engine.
 */
package com.dravadex.terminal.faceengine

import android.util.Log
import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine

/**
 * Classifies a failed feature extraction. The caller still holds the engine and releases it, so
 * nothing here releases it; an engine that lost its state is re-initialised in place.
 */
object FaceEngineErrorHandler {
    private const val TAG = "FaceEngineError"

    fun handleExtractionError(code: Int, engine: FaceEngine, pool: FaceEnginePool) {
        when (code) {
            ErrorInfo.MERR_INVALID_PARAM ->
                Log.w(TAG, "Extraction rejected its frame or face box: code=$code")
            ErrorInfo.MERR_BAD_STATE -> {
                Log.e(TAG, "Engine not initialised during extraction: code=$code, re-initialising")
                // The caller's later release returns this engine, now re-initialised, to the pool.
                pool.reinit(engine)
            }
            else -> Log.e(TAG, "Extraction failed: code=$code")
        }
    }
}
