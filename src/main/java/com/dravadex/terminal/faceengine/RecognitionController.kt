/*
 * Runs an on-device face recognition pipeline for camera frames and keeps a face feature library
 * in step between the database and an in-memory cache. initialize builds the engine pools,
 * detection pipeline, IR liveness controller, tracker, feature cache, matcher and extractor on a
 * background thread, then sets isInitialized, which gates the frame, registration and rebuild
 * entry points. Each frame is converted to NV21 and run through detection on every call. On every
 * Nth call the faces are also filtered, tracked, checked for IR liveness and queued for
 * asynchronous extraction and 1:N matching. Registration draws a photo onto a synthetic NV21
 * canvas, detects a face, extracts its feature and stores it in both the DB and the cache. One
 * rebuild executor runs feature rebuilds and system log writes one after another.
 */
package com.dravadex.terminal.faceengine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.camera.core.ImageProxy

import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.FaceFeature
import com.arcsoft.face.FaceInfo
import com.arcsoft.face.enums.ExtractType
import com.dravadex.terminal.FaceTerminalApp
import com.dravadex.terminal.data.AppDatabase
import com.dravadex.terminal.data.entity.FaceLibraryEntity
import com.dravadex.terminal.data.entity.SystemLogEntity
import com.dravadex.terminal.webadmin.ConfigHelper

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.runBlocking

/**
 * Core controller for the face recognition pipeline.
 *
 * Architecture:
 *
 *   Camera frame ──► NV21 (max 640x480)
 *                       │
 *                  [Detection Layer] FaceDetectionPipeline.detectFaces (every frame)
 *                       │
 *                       ├──(every frame)──► latestNv21Frame / latestFaceRect
 *                       └──(every Nth frame, N = recognition.detect_frequency)
 *                       │
 *                  filterByDistance
 *                       │
 *                  [Tracking Layer] FaceTracker
 *                       │
 *                  [IR Liveness] IrLivenessController (when enabled)
 *                       │
 *                  [Recognition Layer] FeatureExtractor (async) → LocalFaceMatcher (1:N)
 *
 * Engine pools: 3 detection engines, 2 recognition engines.
 */
class RecognitionController(
        private val context: Context,
        private val db: AppDatabase,
        private val configHelper: ConfigHelper
) {
    companion object {
        private const val TAG = "RecognitionController"

        @JvmStatic
        fun getFromApp(): RecognitionController? {
            return FaceTerminalApp.instance.recognitionController
        }

        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun sha256(bytes: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val hash = digest.digest(bytes)
            return hash.joinToString("") { "%02x".format(it) }
        }
    }

    /**
     * Written only inside initLock or by shutdown. It is volatile so camera and caller threads can
     * read it without taking the lock. The frame, registration and rebuild entry points check it
     * before touching the lateinit components below.
     */
    @Volatile
    var isInitialized = false
        private set

    /**
     * All of these are assigned only on the init thread, and reading one before that happens
     * throws. For that reason the cleanup and forwarding methods test the property's isInitialized
     * before using it.
     */
    private lateinit var engineFactory: FaceEngineFactory
    private lateinit var detectPool: FaceEnginePool
    private lateinit var recognitionPool: FaceEnginePool

    private lateinit var detectionPipeline: FaceDetectionPipeline
    private lateinit var featureCacheManager: FeatureCacheManager
    private lateinit var matcher: LocalFaceMatcher
    private lateinit var extractor: FeatureExtractor
    private lateinit var tracker: FaceTracker
    private lateinit var irLivenessController: IrLivenessController

    /**
     * Kept here so setCallback can be called before the tracker exists; the init run passes it to
     * the tracker when it creates it.
     */
    private var callback: RecognitionCallback? = null
    private var onReadyListener: (() -> Unit)? = null
    // Guards the start and the end of an initialization run. laterOnReady collects the onReady of
    // calls made while a run is going; they are posted when it succeeds, or start a new run when
    // it fails (e.g. the activation file was provisioned meanwhile).
    private val initLock = Any()
    private var initRunning = false
    private var laterOnReady: (() -> Unit)? = null
    /**
     * Same pattern as callback: stored until the tracker exists, then copied onto it during
     * initialization.
     */
    private var facePresenceCallback: FacePresenceCallback? = null
    /**
     * A plain counter that only processNv21Frame reads and increments. It drives both the
     * detect-frequency gate and the 60-frame config refresh.
     */
    private var frameCount = 0L

    /**
     * Copy of recognition.detect_frequency clamped to at least 1, so the modulo in
     * processNv21Frame never divides by zero. It holds the default 4 until the init run reads the
     * config.
     */
    @Volatile private var cachedDetectFrequency = 4

    // Background executor for non-blocking initialization
    private val initExecutor = Executors.newSingleThreadExecutor()
    /**
     * A single thread, so feature rebuilds and logEvent inserts run one at a time in the order
     * they were submitted.
     */
    private val rebuildExecutor = Executors.newSingleThreadExecutor()
    /**
     * onReady callbacks are posted here so they run on the main thread and not on the init
     * executor.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Published on every frame, including frames the detect-frequency gate skips, for readers on
     * other threads. The rect is a copy, so the detector's own Rect object is not shared. Each
     * field is volatile on its own, so a reader may see values from two different frames.
     */
    @Volatile var latestNv21Frame: Nv21Frame? = null
    @Volatile var latestFaceRect: android.graphics.Rect? = null
    @Volatile var latestFaceWidth: Int = 0

    /**
     * Attach a recognition callback; forwarded to the tracker once it exists.
     */
    fun setCallback(callback: RecognitionCallback?) {
        this.callback = callback
        // The tracker is lateinit; before init creates it, only the field is stored and the init
        // run forwards it later.
        if (::tracker.isInitialized) {
            tracker.callback = callback
        }
    }

    /**
     * Initialize the recognition pipeline in background thread.
     * Returns immediately — heavy engine activation happens off-thread.
     * Camera is NOT blocked; frames processed once pipeline is ready.
     */
    fun initialize(callback: RecognitionCallback? = null, onReady: (() -> Unit)? = null) {
        // Three cases under the lock: if already ready, onReady is posted at once; if a run is in
        // progress, onReady is chained onto laterOnReady; otherwise this call owns the run.
        synchronized(initLock) {
            if (isInitialized) {
                Log.w(TAG, "Already initialized")
                onReady?.let { mainHandler.post(it) }
                return
            }
            if (initRunning) {
                val earlier = laterOnReady
                // Wraps any earlier pending callback so all of them fire in call order. For
                // example, calls A then B during one run produce a lambda that invokes A's onReady
                // and then B's.
                laterOnReady = { earlier?.invoke(); onReady?.invoke() }
                return
            }
            initRunning = true
        }

        // Only the call that owns the run stores its callback and onReady here. Queued calls
        // contribute just their onReady.
        this.callback = callback
        this.onReadyListener = onReady

        Log.i(TAG, "Initializing recognition pipeline (background)...")

        // Everything below runs on the single init thread. The pools, pipeline and other
        // components are created in a fixed order before isInitialized is set.
        initExecutor.execute {
            val t0 = android.os.SystemClock.elapsedRealtime()
            // Timestamps are relative to t0, taken when this task starts. They measure time spent
            // in the run, not time since initialize was called.
            Log.i("StartupTrace", "[${android.os.SystemClock.elapsedRealtime()-t0}ms] RecognitionController.initialize() begin (initExecutor)")
            try {
                engineFactory = FaceEngineFactory(context, configHelper)
                Log.i("StartupTrace", "[${android.os.SystemClock.elapsedRealtime()-t0}ms] FaceEngineFactory created, starting activation...")

                // Three detection engines and two recognition engines. Registration borrows from
                // these same pools, so it competes with live frame work for engines.
                val numEngines = 3
                detectPool = FaceEnginePool(engineFactory, numEngines, FaceEnginePool.EngineType.DETECTION)
                Log.i("StartupTrace", "[${android.os.SystemClock.elapsedRealtime()-t0}ms] detectPool created (${numEngines} engines)")
                recognitionPool =
                        FaceEnginePool(engineFactory, 2, FaceEnginePool.EngineType.RECOGNITION)
                Log.i(
                        "StartupTrace",
                        "[${android.os.SystemClock.elapsedRealtime()-t0}ms] recognitionPool created (2 engines)"
                )
                detectionPipeline = FaceDetectionPipeline(detectPool, configHelper)
                // Read once here so the first frames use the configured value. coerceAtLeast(1)
                // turns 0 or a negative setting into detection-driven tracking on every frame.
                cachedDetectFrequency =
                        configHelper.getInt("recognition.detect_frequency", 4).coerceAtLeast(1)

                // IrLiveness 控制器（FaceTracker 创建前先初始化）
                irLivenessController = IrLivenessController(context, configHelper)
                // Initialized before the tracker because the tracker takes this controller in its
                // constructor.
                irLivenessController.initialize()
                Log.i(
                        "StartupTrace",
                        "[${android.os.SystemClock.elapsedRealtime()-t0}ms] IrLivenessController initialized"
                )

                // A facePresenceCallback set before this point is carried over to the new tracker
                // before it starts.
                tracker = FaceTracker(configHelper, this.callback, irLivenessController)
                tracker.callback = this.callback
                facePresenceCallback?.let { tracker.facePresenceCallback = it }
                tracker.start()
                Log.i(TAG, "FaceTracker started, recognitionCallback=${this.callback != null}")
                Log.i("StartupTrace", "[${android.os.SystemClock.elapsedRealtime()-t0}ms] FaceTracker started")

                featureCacheManager = FeatureCacheManager(db)
                // Every stored feature is loaded into memory before the matcher is built, so
                // matching starts with the full library. The count is also used in the startup
                // log.
                val count = featureCacheManager.loadAllFeatures()
                Log.i("StartupTrace", "[${android.os.SystemClock.elapsedRealtime()-t0}ms] FeatureCache loaded: $count features")
                matcher = LocalFaceMatcher(recognitionPool, featureCacheManager)

                // The extractor feeds matcher results to the tracker and is started last, once
                // everything it depends on exists.
                extractor = FeatureExtractor(recognitionPool, matcher, tracker)
                extractor.start()

                // Publishing under initLock closes the gap in which a concurrent initialize could
                // queue an onReady after the queue was drained. Any later call sees isInitialized
                // and posts its onReady directly.
                synchronized(initLock) {
                    isInitialized = true
                    initRunning = false
                    Log.i("StartupTrace", "[${android.os.SystemClock.elapsedRealtime()-t0}ms] RecognitionController initialized = true (ready for face recognition!)")
                    // The owning call's onReady is posted before the queued ones, and the queue is
                    // then cleared.
                    onReadyListener?.let { mainHandler.post(it) }
                    laterOnReady?.let { mainHandler.post(it) }
                    laterOnReady = null
                }

                // logEvent and checkAndRebuildFeatures both submit to rebuildExecutor, so this
                // startup row is written before any rebuild work begins. The SDK version falls
                // back to "unknown" when none is reported.
                logEvent(
                        "INFO",
                        "face_engine",
                        "Face recognition pipeline initialized. SDK version=" +
                                (engineFactory.getVersion()?.version ?: "unknown") +
                                ", features=" + count
                )
                Log.i(TAG, "Pipeline initialized with $count features")
                if (count == 0) {
                    Log.i(TAG, "No face features in DB, will check for persons with photos")
                }

                // Run feature version check and rebuild if needed
                Log.i("StartupTrace", "[${android.os.SystemClock.elapsedRealtime()-t0}ms] checkAndRebuildFeatures starting...")
                // Runs after isInitialized is true. The rebuild goes through registerFace, which
                // returns false before initialization.
                checkAndRebuildFeatures()
            } catch (e: Exception) {
                Log.e(TAG, "Initialization failed", e)
                logEvent("ERROR", "face_engine", "Pipeline init failed: " + e.message)
                // On failure the run gives up ownership and takes any onReady queued during it. If
                // one exists, a fresh run starts with those callbacks; otherwise nothing runs
                // again until initialize is called.
                val retry = synchronized(initLock) {
                    initRunning = false
                    laterOnReady.also { laterOnReady = null }
                }
                // The retry is called from this init thread and submits to the same single-thread
                // executor, so it starts only after this task returns.
                retry?.let { initialize(this.callback, it) }
            }
        }
    }

    /**
     * Process a camera frame (YUV_420_888 from ImageAnalysis).
     */
    fun onCameraFrame(imageProxy: ImageProxy) {
        // Frames that arrive before the pipeline is ready are closed at once, so the camera
        // analyzer can deliver the next one.
        if (!isInitialized) {
            imageProxy.close()
            return
        }

        try {
            // Convert YUV_420_888 to NV21
            val nv21 = FrameConverter.yuv420888ToNv21(imageProxy)
            // A failed conversion still closes the proxy and drops the frame.
            if (nv21 == null) {
                imageProxy.close()
                return
            }

            // Closed as soon as conversion succeeds; the rest of the frame work uses only the NV21
            // result.
            imageProxy.close()

            // Downscale to at most 640x480 (only does work if source is larger)
            val maxW = 640
            val maxH = 480
            // The 640x480 limit matches the canvas that registration draws photos onto.
            val processed = FrameConverter.ensureMaxSize(nv21, maxW, maxH)

            processNv21Frame(processed)
        } catch (e: Exception) {
            // Any conversion or pipeline error is logged and the proxy is closed again. The
            // exception is swallowed so the analyzer keeps running.
            Log.e(TAG, "onCameraFrame error", e)
            try {
                imageProxy.close()
            } catch (ignored: Exception) {}
        }
    }

    /**
     * Process an already-converted NV21 frame.
     */
    fun onNv21Frame(nv21: Nv21Frame) {
        // Skips conversion for callers that already have NV21, but is gated by the same ready
        // check.
        if (!isInitialized) return
        processNv21Frame(nv21)
    }

    /**
     * Core processing: detection pipeline, tracking, and extraction. Caches detect
     * frequency every 60 frames to avoid config reads on the hot path.
     */
    private fun processNv21Frame(nv21: Nv21Frame) {
        // Detection runs on every frame, before the frequency gate, so the latest-frame fields
        // stay current even when tracking is skipped.
        frameCount++

        // Detect faces in the full frame
        var detectedFaces = detectionPipeline.detectFaces(nv21, false)

        // Keep the latest frame and the first face's box
        latestNv21Frame = nv21
        if (detectedFaces.isNotEmpty()) {
            latestFaceRect = android.graphics.Rect(detectedFaces[0].rect)
            latestFaceWidth = detectedFaces[0].rect.width()
        } else {
            latestFaceRect = null
            latestFaceWidth = 0
        }

        // Refresh detect frequency cache every 60 frames
        if (frameCount % 60 == 0L) {
            // The config is re-read at frames 60, 120, 180 and so on, so a changed frequency takes
            // effect within 60 frames.
            cachedDetectFrequency =
                    configHelper.getInt("recognition.detect_frequency", 4).coerceAtLeast(1)
        }

        // Skip tracking/extraction on non-detect frames
        val freq = cachedDetectFrequency
        // With freq 4, only frames whose count is 4, 8, 12 and so on go on to tracking and
        // extraction. With freq 1 every frame goes on.
        if (freq > 1 && frameCount % freq != 0L) return

        // Only filter/track when faces exist — skip O(n) ops on truly empty frames
        val finalFaces: List<DetectedFace> =
                if (detectedFaces.isEmpty()) {
                    emptyList()
                } else {
                    // filterByDistance may drop faces, so it can return an empty list even for a
                    // non-empty detection.
                    detectionPipeline.filterByDistance(detectedFaces)
                }

        // When nothing is left, the tracker gets no update for this frame, not even an empty one.
        if (finalFaces.isEmpty()) return

        // Update tracker with current detection results
        tracker.onFacesDetected(finalFaces)

        // IrLiveness 检测：对所有人脸尝试 IR 活体验证
        if (::irLivenessController.isInitialized && irLivenessController.enabled) {
            // Every remaining face is checked, with the frame size passed along with its rect.
            // This runs before extraction is submitted.
            for (face in finalFaces) {
                irLivenessController.checkIrLiveness(face.faceId, face.rect, nv21.width, nv21.height)
            }
        }

        // Submit every face for feature extraction
        for (face in finalFaces) {
            // Every face is queued, not just the first, and each task receives the same nv21.data
            // array reference as the frame's other faces.
            extractor.submit(
                    ExtractionTask(
                            face.faceId,
                            nv21.data,
                            nv21.width,
                            nv21.height,
                            face.faceInfo,
                            face.timestamp
                    )
            )
        }
    }

    /** 登记人脸；人脸库管理只支持这一入口。 */
    fun registerFace(personId: String, bitmap: Bitmap, faceToken: String): Boolean {
        // Blocking: DB calls run through runBlocking on the caller's thread, and extraction waits
        // for engines from both pools.
        if (!isInitialized) {
            Log.w(TAG, "Not initialized, cannot register face")
            return false
        }
        try {
            // Step 1: Check if we already have this person's feature from same photo
            val existing = runBlocking { db.faceLibraryDao().getByPersonId(personId) }
            // Skips work when the stored token equals the new one. A row with a null token never
            // matches, so it is always re-extracted.
            if (existing != null && existing.faceToken == faceToken) {
                Log.d(TAG, "Face token unchanged for $personId, skipping")
                return true
            }

            // Step 2: Extract feature from bitmap
            val feature = extractFeatureFromBitmap(bitmap) ?: return false

            // Step 3: Save to DB and memory cache
            val now = System.currentTimeMillis()
            // The fourth argument keeps the existing row's createdAt, or uses now for a new
            // person, so re-registration refreshes only the feature, token and update time.
            val entity = FaceLibraryEntity(
                personId, feature, faceToken, existing?.createdAt ?: now, now
            )
            runBlocking { db.faceLibraryDao().insert(entity) }
            // The cache is updated only after the DB insert returns, so an insert that throws
            // leaves the cache unchanged.
            featureCacheManager.addFeature(personId, feature)
            Log.i(TAG, "Face registered for $personId, token=$faceToken, size=${feature.size}")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "registerFace failed for $personId", e)
            return false
        }
    }

    /** 从人脸库删除人员对应的人脸特征。 */
    fun deleteFace(personId: String) {
        // The DB row is removed before the cache entry. If the DB call throws, the cache is left
        // untouched and the error is only logged.
        try {
            runBlocking { db.faceLibraryDao().deleteByPersonId(personId) }
            featureCacheManager.removeFeature(personId)
            Log.i(TAG, "Face deleted for $personId")
        } catch (e: Exception) {
            Log.e(TAG, "deleteFace failed for $personId", e)
        }
    }

    /**
     * Render the bitmap into a 640x480 NV21 frame, detect a face and extract its feature bytes.
     */
    private fun extractFeatureFromBitmap(bitmap: Bitmap): ByteArray? {
        // Convert bitmap to NV21-like byte array
        val width = 640
        // A 640x480 NV21 buffer holds 307200 luma bytes plus 153600 interleaved chroma bytes,
        // 460800 in total.
        val height = 480
        val frameSize = width * height
        val nv21 = ByteArray(frameSize + frameSize / 2)

        // Fill NV21 background first (black luma, neutral chroma)
        for (i in 0 until frameSize) nv21[i] = 16.toByte()
        // Luma 16 and chroma 128 are the values the conversion below gives a black pixel, so the
        // border matches black image content.
        for (i in frameSize until nv21.size) nv21[i] = 0x80.toByte()

        // Scale bitmap to fit 300x300 (keep aspect ratio), centered on the canvas
        val targetW = 300
        // Example: a 600x400 photo gives scaleX 0.5 and scaleY 0.75. The smaller, 0.5, wins, so
        // the photo becomes 300x200 and is placed at offset (170, 140). Smaller photos are scaled
        // up the same way.
        val targetH = 300
        val scaleX = targetW.toFloat() / bitmap.width.toFloat()
        val scaleY = targetH.toFloat() / bitmap.height.toFloat()
        val scale = minOf(scaleX, scaleY)
        val scaledW = (bitmap.width * scale).toInt().coerceAtLeast(1)
        val scaledH = (bitmap.height * scale).toInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(bitmap, scaledW, scaledH, true)
        val pixels = IntArray(scaledW * scaledH)
        scaled.getPixels(pixels, 0, scaledW, 0, 0, scaledW, scaledH)
        // createScaledBitmap can return the same object when no scaling is needed. Only a separate
        // copy is recycled, so the caller's bitmap is left intact.
        if (scaled != bitmap) {
            scaled.recycle()
        }

        // The offsets centre the scaled image; the remaining canvas keeps the black fill.
        val offX = (width - scaledW) / 2
        val offY = (height - scaledH) / 2
        for (y in 0 until scaledH) {
            for (x in 0 until scaledW) {
                val idx = y * scaledW + x
                val pixel = pixels[idx]
                // getPixels yields ARGB ints; alpha is dropped.
                val r = (pixel shr 16) and 0xFF
                val g = (pixel shr 8) and 0xFF
                val b = pixel and 0xFF

                // RGB to YUV (BT.601)
                val yVal = ((66 * r + 129 * g + 25 * b) / 256 + 16).coerceIn(0, 255)
                // Integer BT.601 video range. White (255,255,255) gives Y = 219 + 16 = 235 and U =
                // V = 128, because each set of chroma weights sums to zero.
                val u = ((-38 * r - 74 * g + 112 * b) / 256 + 128).coerceIn(0, 255)
                val v = ((112 * r - 94 * g - 18 * b) / 256 + 128).coerceIn(0, 255)

                val dstX = offX + x
                val dstY = offY + y
                nv21[dstY * width + dstX] = yVal.toByte()
                // Chroma is taken from one pixel per 2x2 source block, at even x and y, not
                // averaged. For destination (170, 140) the V index is 307200 + 70*640 + 85*2 =
                // 352170, and the next index holds U.
                if (y % 2 == 0 && x % 2 == 0) {
                    // NV21 chroma plane is interleaved V, U
                    val uvIdx = frameSize + (dstY / 2) * width + (dstX / 2) * 2
                    // Guards the pair write so the U byte can never fall past the end of the
                    // buffer.
                    if (uvIdx + 1 < nv21.size) {
                        nv21[uvIdx] = v.toByte()
                        nv21[uvIdx + 1] = u.toByte()
                    }
                }
            }
        }

        // Step 1: Detect face in static image
        val detectEngine = detectPool.acquire()
        if (detectEngine == null) {
            Log.e(TAG, "No detection engine for registration")
            return null
        }

        var faceInfo: FaceInfo? = null
        try {
            val faceList = mutableListOf<FaceInfo>()
            val code =
                    detectEngine.detectFaces(
                            nv21,
                            width,
                            height,
                            FaceEngine.CP_PAF_NV21,
                            faceList
                    )
            if (code != ErrorInfo.MOK || faceList.isEmpty()) {
                Log.w(
                        TAG,
                        "Registration detect failed: ret=$code, faces=${faceList.size}"
                )
                return null
            }
            faceInfo = faceList[0]
        } finally {
            detectPool.release(detectEngine)
        }

        // Step 2: Extract feature from detected face (REGISTER mode = static)
        val recEngine = recognitionPool.acquire()
        // The detection engine is released before a recognition engine is taken, so one call never
        // holds engines from both pools at once.
        if (recEngine == null) {
            Log.e(TAG, "No recognition engine for registration")
            return null
        }

        try {
            val feature = FaceFeature()
            val code =
                    recEngine.extractFaceFeature(
                            nv21,
                            width,
                            height,
                            FaceEngine.CP_PAF_NV21,
                            faceInfo,
                            ExtractType.REGISTER,
                            0,
                            feature
                    )
            if (code != ErrorInfo.MOK) {
                Log.w(
                        TAG,
                        "Registration extract failed: $code"
                )
                return null
            }

            // A null or empty feature counts as failure, so callers never store a zero-length
            // feature.
            val featureBytes = feature.featureData
            if (featureBytes == null || featureBytes.isEmpty()) {
                Log.e(TAG, "Feature extraction produced empty result")
                return null
            }

            return featureBytes
        } finally {
            recognitionPool.release(recEngine)
        }
    }

    /**
     * 登记人脸；人脸库管理已统一进入 [registerFace]。
     */
    @Deprecated("Use registerFace(personId, bitmap, faceToken) instead")
    fun extractAndSaveFeature(personId: String, bitmap: Bitmap): Boolean {
        // Unlike registerFace, this always extracts and stores a null face token. A later
        // registerFace for the same person therefore never skips on the token check.
        if (!isInitialized) {
            Log.w(TAG, "Not initialized, cannot extract feature")
            return false
        }

        try {
            val featureBytes = extractFeatureFromBitmap(bitmap) ?: return false
            if (featureBytes.isEmpty()) {
                Log.e(TAG, "Feature extraction failed for $personId")
                return false
            }

            // Save to database
            val now = System.currentTimeMillis()
            val existing = runBlocking { db.faceLibraryDao().getByPersonId(personId) }
            val entity = FaceLibraryEntity(
                personId, featureBytes, null, existing?.createdAt ?: now, now
            )
            runBlocking { db.faceLibraryDao().insert(entity) }

            // Update memory cache
            featureCacheManager.addFeature(personId, featureBytes)

            // Save feature version
            val currentVersion = configHelper.getInt("arcsoft.feature_version", 1)
            // Writes back the version it just read, which defaults to 1 here. An unset key becomes
            // 1, so checkAndRebuildFeatures (which defaults to 0) then takes the partial path.
            configHelper.set(
                "arcsoft.feature_version",
                currentVersion,
                "recognition",
                "Face feature version"
            )

            logEvent(
                "INFO",
                "face_engine",
                "Feature extracted for " + personId + ", size=" + featureBytes.size
            )
            Log.i(TAG, "Feature saved for $personId")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "extractAndSaveFeature failed", e)
            return false
        }
    }

    /**
     * 检查特征版本：版本变化时全量重建，否则只补齐缺失的特征。
     */
    private fun checkAndRebuildFeatures() {
        // Runs on rebuildExecutor, so it queues behind the startup log row and ahead of any later
        // rebuildAllFeatures request.
        rebuildExecutor.execute {
            try {
                val currentVersion = configHelper.getInt("arcsoft.feature_version", 0)
                val expectedVersion = 1
                // A missing stored version (0) also triggers a full rebuild.
                val needFullRebuild = (currentVersion != expectedVersion)
                // A stored 1 means only persons without any feature row are processed. Any other
                // value, including 0 for unset, triggers a full rebuild that ends by writing 1.
                if (needFullRebuild) {
                    Log.w(
                            TAG,
                            "Feature version changed: stored=$currentVersion, expected=$expectedVersion. Full rebuild required."
                    )
                    fullRebuildInternal(expectedVersion)
                } else {
                    Log.i(
                            TAG,
                            "Feature version matches ($expectedVersion). Checking for missing features."
                    )
                    partialRebuildInternal()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Rebuild check failed", e)
            }
        }
    }

    /** Full rebuild — clear all feature records and re-extract from persons with photos. */
    private fun fullRebuildInternal(expectedVersion: Int) {
        try {
            // personDao().getAll() is called directly on the rebuild thread, while the
            // faceLibraryDao calls go through runBlocking.
            val persons = db.personDao().getAll()
            logEvent(
                    "INFO",
                    "face_engine",
                    "Full feature rebuild started. Version=$expectedVersion, persons=${persons.size}"
            )

            // Clear ALL old feature records
            runBlocking { db.faceLibraryDao().deleteAll() }
            // Clearing both the DB and the cache means registerFace finds no existing row for
            // anyone, so every person with a readable photo is re-extracted. Matching runs against
            // a partly rebuilt library until the loop ends.
            featureCacheManager.clearAll()
            Log.i(TAG, "Cleared all features from face_library")

            // Re-extract from persons that have photos
            var rebuiltCount = 0
            var skippedCount = 0
            // Persons with no photo path are skipped without being counted. The version below is
            // written even when some persons fail, so the next start's partial rebuild retries
            // only those still without a feature.
            persons.forEach { person ->
                val photoPath = person.photoPath
                // A null or empty path means no photo has been assigned, which is not counted as a
                // failure.
                if (photoPath.isNullOrEmpty()) {
                    return@forEach
                }

                // Check if photo file still exists
                val photoFile = File(photoPath)
                if (!photoFile.exists()) {
                    Log.w(TAG, "Photo missing for ${person.personId}: ${person.photoPath}")
                    skippedCount++
                    return@forEach
                }

                try {
                    // Load photo and extract feature
                    val bitmap = BitmapFactory.decodeFile(photoPath)
                    // The file is decoded and also read as raw bytes: the bitmap feeds extraction,
                    // and the bytes feed the SHA-256 token.
                    if (bitmap != null) {
                        val photoBytes = photoFile.readBytes()
                        val faceToken = sha256(photoBytes)
                        val success = registerFace(person.personId, bitmap, faceToken)
                        bitmap.recycle()
                        if (success) rebuiltCount++ else skippedCount++
                    } else {
                        Log.w(TAG, "Cannot decode photo for ${person.personId}")
                        skippedCount++
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Full rebuild failed for ${person.personId}", e)
                    skippedCount++
                }
            }

            // Save feature version so next startup skips rebuild
            configHelper.set(
                    "arcsoft.feature_version",
                    expectedVersion,
                    "recognition",
                    "Face feature version"
            )
            logEvent(
                    "INFO",
                    "face_engine",
                    "Full feature rebuild complete. rebuilt=$rebuiltCount, skipped=$skippedCount, version=$expectedVersion"
            )
        } catch (e: Exception) {
            // An error outside the per-person loop, such as in the deletes, skips the version
            // write, so the next check runs a full rebuild again.
            Log.e(TAG, "Full rebuild failed", e)
            logEvent("ERROR", "face_engine", "Full rebuild error: ${e.message}")
        }
    }

    /**
     * Partial rebuild — only rebuild features for persons that have photos but missing features.
     */
    private fun partialRebuildInternal() {
        try {
            val persons = db.personDao().getAll()
            // Existing ids are loaded once into a set, so each person check is a single lookup.
            val existingFeatures = runBlocking { db.faceLibraryDao().getAll() }
            val existingPersonIds = existingFeatures.map { it.personId }.toSet()

            var rebuiltCount = 0
            var skippedCount = 0
            // Persons who already have any feature row are left alone even if their photo changed.
            // Only a full rebuild or a direct registerFace call refreshes them.
            persons.forEach { person ->
                if (!existingPersonIds.contains(person.personId)) {
                    val photoPath = person.photoPath
                    if (photoPath.isNullOrEmpty()) {
                        // Person has no photo yet, skip
                        return@forEach
                    }

                    val photoFile = File(photoPath)
                    if (!photoFile.exists()) {
                        Log.w(TAG, "Photo missing for ${person.personId}")
                        skippedCount++
                        return@forEach
                    }

                    Log.i(TAG, "Rebuilding feature for ${person.name} (${person.personId})")
                    try {
                        val bitmap = BitmapFactory.decodeFile(photoPath)
                        if (bitmap != null) {
                            val photoBytes = photoFile.readBytes()
                            val faceToken = sha256(photoBytes)
                            val success = registerFace(person.personId, bitmap, faceToken)
                            bitmap.recycle()
                            if (success) rebuiltCount++ else skippedCount++
                        } else {
                            skippedCount++
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Partial rebuild failed for ${person.personId}", e)
                        skippedCount++
                    }
                }
            }

            // A system log row is written only when something was rebuilt, so a start with a
            // complete library adds none.
            if (rebuiltCount > 0) {
                logEvent(
                        "INFO",
                        "face_engine",
                        "Partial feature rebuild: $rebuiltCount updated, $skippedCount skipped"
                )
            }
            Log.d(TAG, "Partial rebuild done: $rebuiltCount built, $skippedCount skipped")
        } catch (e: Exception) {
            Log.e(TAG, "Partial rebuild check failed", e)
        }
    }

    /** 手动触发全量特征重建。 */
    fun rebuildAllFeatures() {
        // Ignored before initialization. Otherwise it queues a full rebuild to version 1 behind
        // any queued work, without checking the stored version.
        if (!isInitialized) return
        rebuildExecutor.execute { fullRebuildInternal(1) }
    }

    /** 获取当前特征缓存大小。 */
    fun getFeatureCacheSize(): Int = featureCacheManager.count

    /** Get the IR liveness controller. Throws if the pipeline has not created it yet. */
    fun getIrLivenessController(): IrLivenessController = irLivenessController

    /** Currently does nothing. */
    fun refreshPersonInCache(personId: String) {
    }

    /** Clear all features from the in-memory cache. */
    fun clearAllFaceData() {
        // Only the memory cache is cleared; the face_library rows stay, and the next
        // initialization loads them again.
        if (::featureCacheManager.isInitialized) {
            featureCacheManager.clearAll()
        }
    }

    /** Remove a single person's feature from cache. */
    fun removePersonFromCache(personId: String) {
        // Removes the entry from the cache only; deleteFace also removes the DB row.
        if (::featureCacheManager.isInitialized) {
            featureCacheManager.removeFeature(personId)
        }
    }

    /** Set callback for face presence changes. */
    fun setFacePresenceCallback(callback: FacePresenceCallback) {
        facePresenceCallback = callback
        // Forwarded at once when the tracker exists; otherwise the init run applies it when it
        // creates the tracker.
        if (::tracker.isInitialized) {
            tracker.facePresenceCallback = callback
        }
    }

    /** Shutdown all pipeline components. */
    fun shutdown() {
        // Cleared first, so frame and registration entry points stop before any component is torn
        // down.
        isInitialized = false
        // Both executors stop accepting work before the extractor, tracker and liveness controller
        // shut down. Each executor then gets up to 2 seconds to finish queued tasks before it is
        // interrupted.
        initExecutor.shutdown()
        rebuildExecutor.shutdown()
        if (::extractor.isInitialized) extractor.shutdown()
        if (::tracker.isInitialized) tracker.shutdown()
        if (::irLivenessController.isInitialized) irLivenessController.shutdown()
        try {
            // If the wait is interrupted, the executor is forced down and the thread's interrupt
            // flag is restored for the caller.
            if (!initExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                Log.w(TAG, "initExecutor did not terminate, forcing shutdown")
                initExecutor.shutdownNow()
            }
        } catch (e: InterruptedException) {
            Log.w(TAG, "initExecutor termination interrupted")
            initExecutor.shutdownNow()
            Thread.currentThread().interrupt()
        }
        try {
            if (!rebuildExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                Log.w(TAG, "rebuildExecutor did not terminate, forcing shutdown")
                rebuildExecutor.shutdownNow()
            }
        } catch (e: InterruptedException) {
            Log.w(TAG, "rebuildExecutor termination interrupted")
            rebuildExecutor.shutdownNow()
            Thread.currentThread().interrupt()
        }
        // Engine pools are destroyed last, after rebuild tasks that borrow engines through
        // registerFace have had their chance to finish.
        if (::detectPool.isInitialized) detectPool.destroy()
        if (::recognitionPool.isInitialized) recognitionPool.destroy()
        Log.i(TAG, "Recognition pipeline shut down")
    }

    /**
     * Inserts run on the rebuild thread, so callers never wait on the DB and rows keep their
     * submission order. A failure is only written to logcat.
     */
    private fun logEvent(level: String, module: String, content: String) {
        rebuildExecutor.execute {
            try {
                val log: SystemLogEntity =
                        SystemLogEntity().apply {
                            this.timestamp = System.currentTimeMillis()
                            this.level = level
                            this.module = module
                            this.content = content
                        }
                // The system log DAO insert is called directly, not through runBlocking like the
                // face library calls.
                db.systemLogDao().insert(log)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to write system log", e)
            }
        }
    }
}
