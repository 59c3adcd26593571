/*
 * Callers pair each acquire with a release, as FaceDetectionPipeline does in a finally block, and
 * may call reinit on an engine they hold. destroy and release share one lock, so no engine reaches
 * the idle queue after it is drained.
 */
package com.dravadex.terminal.faceengine

import android.util.Log
import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * A fixed set of engines of one type, lent out one caller at a time. All engines are made up
 * front, so the constructor throws when the SDK is not activated.
 */
class FaceEnginePool(
    private val factory: FaceEngineFactory,
    size: Int,
    private val type: EngineType
) {
    enum class EngineType { DETECTION, RECOGNITION, IR_LIVENESS }

    companion object {
        private const val TAG = "FaceEnginePool"
        /** A caller waits this long for a busy pool (e.g. matching during a registration). */
        private const val ACQUIRE_TIMEOUT_MS = 5000L
    }

    /**
     * Holds only idle engines. Lent engines are tracked nowhere until they are released.
     */
    private val idle = LinkedBlockingQueue<FaceEngine>()

    @Volatile
    private var destroyed = false

    init {
        // Engines are made one by one, and the first failure leaves the constructor as an
        // exception.
        repeat(size) { idle.add(factory.createEngine(type)) }
        Log.i(TAG, "$type pool ready with $size engines")
    }

    /** A free engine, waiting up to ACQUIRE_TIMEOUT_MS; null on timeout or after destroy. */
    fun acquire(): FaceEngine? {
        if (destroyed) return null
        val engine = try {
            idle.poll(ACQUIRE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so the caller's thread still sees it.
            Thread.currentThread().interrupt()
            null
        }
        if (engine == null) Log.w(TAG, "No free $type engine within ${ACQUIRE_TIMEOUT_MS}ms")
        return engine
    }

    /** Returns an engine; one returned after destroy is freed instead. */
    @Synchronized
    fun release(engine: FaceEngine) {
        // Without the shared lock, an engine could be offered after destroy drained the queue and
        // never be freed.
        if (destroyed) {
            engine.unInit()
        } else {
            idle.offer(engine)
        }
    }

    /** Re-initialises an engine that lost its state; false when that fails or the pool is gone. */
    @Synchronized
    fun reinit(engine: FaceEngine): Boolean {
        if (destroyed) return false
        // The caller still holds the engine, so it is not in the idle queue while it is
        // re-initialised.
        engine.unInit()
        val code = factory.initEngine(engine, type)
        Log.w(TAG, "$type engine re-initialised: code=$code")
        return code == ErrorInfo.MOK
    }

    /** Frees the idle engines; engines still lent out are freed when released. */
    @Synchronized
    fun destroy() {
        destroyed = true
        // A caller already waiting in acquire gets null only at its timeout, since nothing is
        // offered after this.
        while (true) {
            val engine = idle.poll() ?: break
            engine.unInit()
        }
        Log.i(TAG, "$type pool destroyed")
    }
}
