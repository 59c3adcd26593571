/*
 * Pools call createEngine, which runs activate first and then initialises a new engine with the
 * function mask of the pool type. activate caches only success, so a failed check is repeated on
 * the next call. The pool's reinit reuses initEngine on an existing engine.
 */
package com.dravadex.terminal.faceengine

import android.content.Context
import android.util.Log
import com.arcsoft.face.ActiveFileInfo
import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.VersionInfo
import com.dravadex.terminal.webadmin.ConfigHelper

/**
 * Activates the face SDK and makes initialised engines for the pools.
 *
 * Activation is the SDK's licence check: it passes only when the SDK reports the terminal
 * activated (from the activation file a provisioned terminal carries). No engine is made before
 * that, so without activation every pool creation throws and recognition stays off.
 */
class FaceEngineFactory(
    private val context: Context,
    private val configHelper: ConfigHelper
) {
    companion object {
        private const val TAG = "FaceEngineFactory"
        /**
         * Passed to every engine's init call.
         */
        private const val MAX_FACES = 5
    }

    /**
     * Once true it stays true, so later calls return before querying the SDK.
     */
    @Volatile
    private var activated = false

    /** Reads the SDK's activation state once it passes; records it in arcsoft.activated. */
    @Synchronized
    fun activate(): Boolean {
        if (activated) return true
        // Only the result code is used; the filled ActiveFileInfo is discarded.
        val code = FaceEngine.getActiveFileInfo(context, ActiveFileInfo())
        activated = code == ErrorInfo.MOK
        if (activated) {
            Log.i(TAG, "Face SDK activated")
        } else {
            Log.e(TAG, "Face SDK not activated: code=$code")
        }
        // Written on every attempt until one passes, because success returns early above.
        configHelper.set("arcsoft.activated", activated, "recognition", "ArcSoft SDK activation status")
        return activated
    }

    /** A new engine for the pool type; throws when the SDK is not activated or init fails. */
    fun createEngine(type: FaceEnginePool.EngineType): FaceEngine {
        check(activate()) { "Face SDK not activated" }
        val engine = FaceEngine()
        val code = initEngine(engine, type)
        check(code == ErrorInfo.MOK) { "FaceEngine init failed: type=$type code=$code" }
        return engine
    }

    /** Initialises an engine for the functions its pool type needs. */
    fun initEngine(engine: FaceEngine, type: FaceEnginePool.EngineType): Int {
        // Every mask includes face detection. Only RECOGNITION adds recognition, and only
        // IR_LIVENESS adds IR liveness.
        val mask = when (type) {
            FaceEnginePool.EngineType.DETECTION -> FaceEngine.ASF_FACE_DETECT
            FaceEnginePool.EngineType.RECOGNITION ->
                FaceEngine.ASF_FACE_DETECT or FaceEngine.ASF_FACE_RECOGNITION
            FaceEnginePool.EngineType.IR_LIVENESS ->
                FaceEngine.ASF_FACE_DETECT or FaceEngine.ASF_IR_LIVENESS
        }
        // Returns the SDK code instead of throwing, so reinit can report a failure as false.
        return engine.init(context, MAX_FACES, mask)
    }

    fun getVersion(): VersionInfo? {
        val info = VersionInfo()
        return if (FaceEngine.getVersion(info) == ErrorInfo.MOK) info else null
    }
}
