/*
 * Shows the terminal's standby screen and turns face recognition results into door decisions,
 * spoken feedback, stored events and result screens. onViewCreated fills in device info, then
 * starts two main-thread loops: a one-second clock and a 200 ms debug overlay tick that re-reads
 * config on dbExecutor every 25 ticks. It also wires this fragment as the callback of the
 * app-level RecognitionController, retrying from onResume and from the controller's init
 * completion. Recognition callbacks run on the recognition thread. They evaluate rules, open the
 * door, speak, queue EventEntity inserts with cropped capture photos on dbExecutor, and post
 * navigation back through the main handler. onDestroyView stops the loops, unhooks the callback
 * and shuts the executor down before dropping the binding.
 */
package com.dravadex.terminal.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dravadex.terminal.BuildConfig
import com.dravadex.terminal.FaceTerminalApp
import com.dravadex.terminal.MainActivity
import com.dravadex.terminal.connector.AccessEvent
import com.dravadex.terminal.connector.ConnectorManager
import com.dravadex.terminal.data.AppDatabase
import com.dravadex.terminal.data.entity.EventEntity
import com.dravadex.terminal.data.entity.PersonEntity
import com.dravadex.terminal.databinding.FragmentStandbyBinding
import com.dravadex.terminal.faceengine.FacePresenceCallback
import com.dravadex.terminal.faceengine.Nv21Frame
import com.dravadex.terminal.faceengine.RecognitionCallback
import com.dravadex.terminal.faceengine.RecognitionController
import com.dravadex.terminal.faceengine.RuleEvaluator
import com.dravadex.terminal.faceengine.TrackedFace
import com.dravadex.terminal.qingzhou.QingzhouConnector
import com.dravadex.terminal.webadmin.ConfigHelper
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Acts as the RecognitionCallback of the shared controller while its view exists; the callback is
 * set in initRecognition and cleared in onDestroyView.
 */
class StandbyFragment : Fragment(), RecognitionCallback {

    /**
     * Kept in the companion, so unlock times outlive any one view or fragment instance for the
     * life of the process, and the concurrent map is written from the recognition thread.
     */
    companion object {
        private const val TAG = "StandbyFragment"
        // Anti-tailgating: personId -> last unlock timestamp
        private val lastUnlockTime = ConcurrentHashMap<String, Long>()
    }

    private var _binding: FragmentStandbyBinding? = null
    /**
     * Throws once onDestroyView has nulled _binding, which is why code arriving late from the
     * executor or the controller checks _binding first.
     */
    private val binding get() = _binding!!

    /**
     * Re-read from the application on every access, so it always reaches the app-wide TTS manager.
     */
    private val ttsManager get() = FaceTerminalApp.instance.ttsManager
    private var recognitionController: RecognitionController? = null
    /**
     * Main-thread handler for every UI post in this fragment; onDestroyView clears everything
     * queued on it.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Standby UI config, periodically re-read from the config DB
    @Volatile private var showClock = true
    /**
     * Both flags are written on dbExecutor and read by the clock on the main thread, hence
     * volatile.
     */
    @Volatile private var clockFormat24h = true

    /**
     * Only used by the clock on the main thread, since SimpleDateFormat is not safe to share
     * across threads.
     */
    private val dateFormat = SimpleDateFormat("yyyy年MM月dd日 EEEE", Locale.CHINA)

    /**
     * A new formatter is built on every tick so a change to clockFormat24h shows on the next
     * second; 14:05 renders as "14:05", or "2:05 PM" in an English locale.
     */
    private fun currentTimeFormat(): SimpleDateFormat =
        if (clockFormat24h) SimpleDateFormat("HH:mm", Locale.getDefault())
        else SimpleDateFormat("h:mm a", Locale.getDefault())

    // Single-thread executor for all DB operations off the main thread; onDestroyView shuts it
    // down, so each new view gets a new one.
    private lateinit var dbExecutor: ExecutorService
    /**
     * Null until initTts builds it; every config task on dbExecutor returns without changes while
     * it is null, leaving the defaults in place.
     */
    private var configHelper: ConfigHelper? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentStandbyBinding.inflate(inflater, container, false)
        // Created per view because onDestroyView shuts down the previous executor, and a shut-down
        // executor rejects new tasks.
        dbExecutor = Executors.newSingleThreadExecutor()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each StartupTrace line prints the milliseconds since this point, so the first one always
        // reads 0ms.
        val t0 = SystemClock.elapsedRealtime()
        Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] StandbyFragment.onViewCreated() start")

        // Ensure indicator light is OFF in standby
        FaceTerminalApp.instance.indicatorLight.turnOff()

        setupDeviceInfo()
        setupSettingsButton()
        setupBuildTypeBadge()
        // initTts assigns configHelper synchronously, so loadStandbyUiConfig and
        // startDebugOverlay, which run after it, queue tasks that find the helper set.
        initTts()
        loadStandbyUiConfig()
        startClock()
        Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] StandbyFragment: setup done (deviceInfo, clock, etc)")

        Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] StandbyFragment: initTts done")
        // Besides the overlay, this re-reads the same clock keys as loadStandbyUiConfig, so both
        // tasks queue back to back on the single executor.
        startDebugOverlay()
        // May return early if the controller is missing or still initializing; onResume and the
        // init completion call it again.
        initRecognition()
        Log.i("StartupTrace", "[${SystemClock.elapsedRealtime() - t0}ms] StandbyFragment: initRecognition() called")

        // The hint stays visible until checkSystemReady finds the active connector ready, polling
        // every 200 ms.
        binding.tvStartupHint.visibility = View.VISIBLE
        checkSystemReady()
    }

    /**
     * Runs after onViewCreated on first show and again on every return to the foreground,
     * re-setting the callback each time.
     */
    override fun onResume() {
        super.onResume()
        // Retry recognition controller wiring in case it wasn't ready during onViewCreated
        initRecognition()
    }

    private fun setupDeviceInfo() {
        // Read once per view; changes to the IP address are not picked up until the view is
        // recreated.
        binding.tvDeviceSn.text = "SN ${FaceTerminalApp.instance.getDeviceSn()}"
        binding.tvDeviceIp.text = "IP ${FaceTerminalApp.instance.getEthernetIp()}"
        binding.tvAppVersion.text = "v${FaceTerminalApp.instance.getAppVersionName()}"
    }

    private fun setupSettingsButton() {
        // The settings button only routes to the admin authentication screen; any access check
        // happens there.
        binding.btnSettings.setOnClickListener {
            (activity as? MainActivity)?.navigateTo(MainActivity.SCREEN_ADMIN_AUTH)
        }
    }

    private fun setupBuildTypeBadge() {
        // In release builds the badge keeps its layout visibility.
        if (BuildConfig.DEBUG) {
            binding.tvBuildType.visibility = View.VISIBLE
            binding.tvBuildType.text = BuildConfig.BUILD_TYPE.uppercase()
        }
    }

    /**
     * Stored so onDestroyView can remove this self-rescheduling tick from the handler.
     */
    private var debugOverlayRunnable: Runnable? = null
    @Volatile private var debugOverlayEnabled = false

    // Apply clock visibility
    private fun applyStandbyUiConfig() {
        // Posted from the executor, which may finish a read after the view is gone.
        if (_binding == null) return
        // Hiding the overlay does not stop the clock runnable; it keeps ticking but skips the text
        // updates.
        binding.timeOverlay.visibility = if (showClock) View.VISIBLE else View.GONE
    }

    /**
     * Any clock_format other than "12h" means 24-hour display, so "24h", an empty value or a
     * missing key all show "HH:mm".
     */
    private fun loadStandbyUiConfig() {
        dbExecutor.execute {
            val cfg = configHelper ?: return@execute
            showClock = cfg.getBool("ui.standby.show_clock", true)
            clockFormat24h = cfg.getString("ui.standby.clock_format", "24h") != "12h"
            // The flags are set on the executor, but the view change is posted to the main thread,
            // where views may be touched.
            handler.post { applyStandbyUiConfig() }
        }
    }

    private var clockRunnable: Runnable? = null

    /**
     * Posted once right away, then re-posted every 1000 ms until onDestroyView removes it.
     */
    private fun startClock() {
        clockRunnable = object : Runnable {
            override fun run() {
                if (showClock) {
                    val now = Date()
                    binding.tvTime.text = currentTimeFormat().format(now)
                    binding.tvDate.text = dateFormat.format(now)
                }
                // Rescheduled even while hidden, so the time is current again one tick after
                // config turns the clock back on.
                handler.postDelayed(this, 1000)
            }
        }
        handler.post(clockRunnable!!)
    }

    private fun startDebugOverlay() {
        // Load debug overlay and UI settings off main thread
        dbExecutor.execute {
            configHelper?.let { cfg ->
                debugOverlayEnabled = cfg.getBool("recognition.debug.overlay", false)
                showClock = cfg.getBool("ui.standby.show_clock", true)
                clockFormat24h = cfg.getString("ui.standby.clock_format", "24h") != "12h"
                handler.post { applyStandbyUiConfig() }
            }
        }

        // Captured by the runnable below, so the count survives between ticks and restarts at 0
        // with each new view.
        var refreshCounter = 0
        debugOverlayRunnable = object : Runnable {
            override fun run() {
                refreshCounter++
                // Re-read debug overlay setting from DB every ~5 seconds (25 ticks x 200ms)
                if (refreshCounter % 25 == 0) {
                    dbExecutor.execute {
                        configHelper?.let { cfg ->
                            debugOverlayEnabled = cfg.getBool("recognition.debug.overlay", false)
                                // Re-read UI config on each refresh cycle
                                showClock = cfg.getBool("ui.standby.show_clock", true)
                                clockFormat24h = cfg.getString("ui.standby.clock_format", "24h") != "12h"
                                handler.post { applyStandbyUiConfig() }
                        }
                    }
                }
                // Reads the app-level controller directly, not the field set in initRecognition,
                // so it works even before wiring completes.
                if (debugOverlayEnabled) {
                    val app = FaceTerminalApp.instance
                    val rc = app.recognitionController
                    val faceWidth = rc?.latestFaceWidth ?: 0
                    if (faceWidth > 0) {
                        binding.tvDebugFaceWidth.visibility = View.VISIBLE
                        binding.tvDebugFaceWidth.text = "Face: ${faceWidth}px"
                    }
                } else {
                    binding.tvDebugFaceWidth.visibility = View.GONE
                }
                // Reschedules every 200 ms until onDestroyView removes it.
                handler.postDelayed(this, 200)
            }
        }
        handler.post(debugOverlayRunnable!!)
    }

    /**
     * The TTS config is loaded on its own named thread rather than dbExecutor, so it does not
     * queue behind the UI config reads. If getInstance throws, configHelper stays null and all
     * config reads fall back to defaults.
     */
    private fun initTts() {
        try {
            val db = AppDatabase.getInstance(requireContext())
            configHelper = ConfigHelper(db)
            // Load TTS config on a background thread to avoid main-thread I/O
            Thread({
                try {
                    // configHelper was assigned before the thread started, so the non-null
                    // assertion holds here.
                    ttsManager.loadConfig(configHelper!!)
                    Log.i(TAG, "TTS config loaded")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to load TTS config", e)
                }
            }, "tts-config-load").start()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to init TTS", e)
        }
    }

    /**
     * Safe to call repeatedly: each run sets the callback again and, once the controller is
     * initialized, registers it with the camera again.
     */
    private fun initRecognition() {
        try {
            val app = FaceTerminalApp.instance
            // Use the app-level recognition controller
            val rc = app.recognitionController ?: run {
                Log.w(TAG, "RecognitionController not ready yet, will retry via onResume")
                return
            }
            recognitionController = rc
            rc.setCallback(this)
            // On a cold start the controller is still initializing: wire the camera once it is ready.
            if (!rc.isInitialized) {
                // The completion only re-enters if the view still exists; on that second pass
                // isInitialized is true, so execution continues to the camera wiring below.
                rc.initialize(this) { if (_binding != null) initRecognition() }
                return
            }
            // Register IR liveness controller with CameraManager
            (activity as? MainActivity)?.cameraManager?.setIrLivenessController(rc.getIrLivenessController())
            // Register fill light + screen off callbacks for face presence detection
            val flc = app.fillLightController
            val soc = app.screenOffController
            // The presence callback is only installed when at least one of the two controllers
            // exists, and it forwards each change to both.
            if (flc != null || soc != null) {
                rc.setFacePresenceCallback(object : FacePresenceCallback {
                    override fun onFacePresenceChanged(hasFaces: Boolean) {
                        flc?.onFacePresenceChanged(hasFaces)
                        soc?.onFacePresenceChanged(hasFaces)
                    }
                })
            }
            // Register with CameraManager for frame processing
            (activity as? MainActivity)?.cameraManager?.setRecognitionController(rc)
            Log.i(TAG, "Recognition wired to app-level controller, callback set, initialized=${rc.isInitialized}")
            // Starts another readiness poll; if the system is already ready, this just hides the
            // hint at once.
            checkSystemReady()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to init recognition", e)
        }
    }

    // ---- Connector helpers ----

    private fun isSystemReady(): Boolean {
        // Ready when no connectors are registered, when none is active, or when the active one
        // reports ready.
        val connectors = ConnectorManager.getRegisteredConnectors()
        if (connectors.isEmpty()) return true  // No connectors = ready
        val active = ConnectorManager.getActive()
        return active == null || active.isReady()
    }

    /**
     * Queries the database, so it must run off the main thread; the recognition callbacks call it
     * on the recognition thread. Order: active QingzhouConnector cache when personId parses as a
     * Long ("1024" is looked up as 1024L, "abc" is skipped), then the local person table, then
     * personId itself.
     */
    private fun resolvePersonName(personId: String): String {
        val active = ConnectorManager.getActive()
        if (active is QingzhouConnector) {
            val userId = personId.toLongOrNull()
            if (userId != null) {
                val user = active.getCacheManager()?.getUser(userId)
                user?.name?.let { return it }
            }
        }
        val db = AppDatabase.getInstance(requireContext())
        val person = db.personDao().getByPersonId(personId)
        return person?.name ?: personId
    }

    /**
     * Touches the binding, so it runs only on the main thread; the 200 ms re-posts end when the
     * system is ready or when onDestroyView clears the handler.
     */
    private fun checkSystemReady() {
        if (isSystemReady()) {
            binding.tvStartupHint.visibility = View.GONE
            Log.i(TAG, "System ready, startup hint hidden")
        } else {
            handler.postDelayed({ checkSystemReady() }, 200)
        }
    }

    // ---- RecognitionCallback implementation ----

    override fun onPersonRecognized(personId: String, similarity: Int, trackedFace: TrackedFace) {
        // Flow: readiness gate, blacklist short-circuit, validity expiry, rule engine,
        // anti-tailgating, door, event record, TTS, then navigation posted to the main thread.
        Log.i(TAG, "onPersonRecognized: personId=$personId, sim=$similarity%")
        // While a connector is not ready, recognitions are dropped without any event, sound or
        // navigation.
        if (!isSystemReady()) {
            Log.d(TAG, "System not ready, discarding recognition: personId=$personId")
            return
        }
        val db = AppDatabase.getInstance(requireContext())
        val person = db.personDao().getByPersonId(personId)
        // Blacklisted persons leave before the expiry check and the rules, so neither can grant
        // them access.
        if (person?.userType == "blacklist") {
            onBlacklistDetected(personId, similarity, trackedFace)
            return
        }
        val personName = resolvePersonName(personId)

        // 0. Check person validity period (valid_until)
        if (person != null && isPersonExpired(person)) {
            Log.i(TAG, "Person $personName validity expired, deny access")
            recordEvent(person, "auth_success", "face", "deny", similarity, trackedFace)
            ttsManager.speakDoorResult(personName, "deny")
            handler.post {
                (activity as? MainActivity)?.navigateTo(MainActivity.SCREEN_FAILURE)
            }
            return
        }

        // 1. Rule engine evaluation
        val now = System.currentTimeMillis()
        val event = AccessEvent(
            "recognized",
            now,
            "",
            trackedFace.faceId.toString(),
            personId,
            personName,
            similarity.toFloat(),
            100f
        )
        // Null for persons not in the local table, so the rule engine sees only the event for
        // cloud-only persons.
        val personCtx = if (person != null) {
            RuleEvaluator.PersonContext(
                userType = person.userType ?: "normal",
                person = person,
                departmentIds = db.personDepartmentDao().getDepartmentIdsForPerson(person.id),
                tagIds = db.personTagDao().getTagIdsForPerson(person.id)
            )
        } else null
        val rules = ConnectorManager.evaluateAccess(event, db, personCtx)

        // Both values are seconds; if configHelper is null they fall back to 3 and 5, the same
        // values passed as defaults when a key is missing.
        val delaySec = configHelper?.getInt("access.door.delay", 3) ?: 3
        val repeatInterval = configHelper?.getInt("access.door.repeat_interval", 5) ?: 5
        var doorResult = "deny"
        var capturePhotoPath: String = ""

        // 2. Apply rule decision
        if (rules.decision == "allow") {
            // Anti-tailgating check
            val now = System.currentTimeMillis()
            val lastUnlock = lastUnlockTime[personId]
            // With a repeat interval of 5, the limit is 5000 ms: an unlock at 10 000 ms followed
            // by the same person at 13 000 ms gives 3000 < 5000, so bypass; at 15 000 ms the gap
            // of 5000 is not below the limit, so the door opens again.
            if (lastUnlock != null && (now - lastUnlock) < repeatInterval * 1000L) {
                Log.i(TAG, "Anti-tailgating: $personName skipped")
                doorResult = "bypass"
            } else {
                try {
                    // Save capture photo before opening the door
                    capturePhotoPath = saveCapturePhotoForEvent(personId, trackedFace) ?: ""
                    FaceTerminalApp.instance.doorController.openDoor(delaySec)
                    // Only stored after openDoor returns; if it throws, doorResult stays "deny",
                    // so the person is recorded and shown as denied and the next attempt is not
                    // treated as tailgating.
                    lastUnlockTime[personId] = now
                    doorResult = "unlock"
                    FaceTerminalApp.instance.indicatorLight.setGreen()
                    Log.i(TAG, "Door opened for $personName, delay=${delaySec}s, reason=${rules.reason}")
                    // Notify connectors that door has opened (photo already saved)
                    ConnectorManager.notifyDoorOpened(event.copy(timestamp = now, captureImagePath = capturePhotoPath))
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to open door for $personName", e)
                }
            }
        } else {
            Log.i(TAG, "Access denied for $personName, reason=${rules.reason}")
        }

        // 3. Record event (capturePhotoPath is path string or null)
        val photoPath = capturePhotoPath.ifEmpty { null }
        // Skip event record during anti-tailgating bypass
        if (person != null && doorResult != "bypass") {
            recordEvent(person, "auth_success", "face", doorResult, similarity, trackedFace, photoPath)
        } else if (person == null && doorResult == "unlock") {
            val simplePerson = createSimplePerson(personId, personName)
            recordEvent(simplePerson, "auth_success", "face", doorResult, similarity, trackedFace, photoPath)
        }

        // 4. TTS feedback
        val ttsText = rules.tts
        if (ttsText != null) {
            ttsManager.speak(ttsText)
        } else {
            ttsManager.speakDoorResult(personName, doorResult)
        }

        // 5. Navigate to result page
        // Resolved here, on the recognition thread: Room refuses queries on the main thread.
        val resultPerson = if (doorResult == "bypass") null else person ?: resolvePersonForResult(personId, personName)
        handler.post {
            // Any other doorResult value posts nothing; only the deny branch switches the
            // indicator light to red here, because unlock already set it to green.
            when (doorResult) {
                "unlock" -> {
                    (activity as? MainActivity)?.navigateToSuccess(resultPerson!!, similarity)
                }
                "deny" -> {
                    FaceTerminalApp.instance.indicatorLight.setRed()
                    (activity as? MainActivity)?.navigateToDenied(resultPerson!!, similarity)
                }
                "bypass" -> {
                    // Anti-tailgating: just turn off indicator light, no navigation
                    FaceTerminalApp.instance.indicatorLight.turnOff()
                }
            }
        }
    }

    /**
     * Resolve person for the result page. Tries the local DB first, then the cloud
     * cache of the active connector for details like employee number.
     */
    private fun resolvePersonForResult(personId: String, personName: String): PersonEntity {
        val db = AppDatabase.getInstance(requireContext())
        return db.personDao().getByPersonId(personId) ?: run {
            val p = createSimplePerson(personId, personName)
            // Try to enrich from connector cache
            val active = ConnectorManager.getActive()
            if (active is QingzhouConnector) {
                val userId = personId.toLongOrNull()
                if (userId != null) {
                    val cloudUser = active.getCacheManager()?.getUser(userId)
                    if (cloudUser != null) {
                        p.employeeNo = cloudUser.studentOrTeacherCode?.takeIf { it.isNotEmpty() }
                    }
                }
            }
            p
        }
    }

    /**
     * The red light is set at once, before any database work. The event is recorded only when the
     * person exists locally, but the alarm is spoken and the blacklist screen shown either way.
     */
    override fun onBlacklistDetected(personId: String, similarity: Int, trackedFace: TrackedFace) {
        Log.w(TAG, "onBlacklistDetected: personId=$personId, sim=$similarity%")
        FaceTerminalApp.instance.indicatorLight.setRed()
        val db = AppDatabase.getInstance(requireContext())
        val person = db.personDao().getByPersonId(personId)
        val personName = person?.name ?: personId

        // 2. Blacklist always denies access
        val doorResult = "deny"

        // 3. Record event
        if (person != null) {
            recordEvent(person, "blacklist_alarm", "face", doorResult, similarity, trackedFace)
        }

        // 4. TTS feedback -- blacklist alarm is always spoken
        ttsManager.speakBlacklistAlarm(personName)

        // 5. Navigate
        handler.post {
            (activity as? MainActivity)?.navigateToBlacklist(
                person ?: createSimplePerson(personId, personName), similarity
            )
        }
    }

    /**
     * No person lookup is made; the event carries empty name fields and a photo cropped from the
     * latest frame, when one exists.
     */
    override fun onUnknownPersonDetected(faceId: Int, trackedFace: TrackedFace) {
        Log.i(TAG, "onUnknownPersonDetected: faceId=$faceId")
        FaceTerminalApp.instance.indicatorLight.setRed()

        // Record unknown person event (with optional capture photo)
        recordEventUnknown("未注册人员", "face", "deny", trackedFace)

        // Speak unknown person alert
        ttsManager.speakUnknownPerson()

        // Navigate to failure page briefly
        handler.post {
            (activity as? MainActivity)?.navigateTo(MainActivity.SCREEN_FAILURE)
        }
    }

    /**
     * Only logged; this callback opens no door, records no event and shows no result.
     */
    override fun onMatchDisplayOnly(personId: String, similarity: Int) {
        Log.d(TAG, "onMatchDisplayOnly: personId=$personId, sim=$similarity%")
    }

    /**
     * faceAge is measured from the face's first detection and only goes to the log. The event
     * stores similarity 0 and the auth method face_ir, and it is recorded only for persons found
     * in the local table.
     */
    override fun onLivenessFailed(personId: String, trackedFace: TrackedFace) {
        val faceAge = System.currentTimeMillis() - trackedFace.firstDetectTime
        Log.w(TAG, "onLivenessFailed: personId=$personId faceId=${trackedFace.faceId} faceAge=${faceAge}ms")
        FaceTerminalApp.instance.indicatorLight.setRed()

        // Record liveness failure event
        val db = AppDatabase.getInstance(requireContext())
        val person = db.personDao().getByPersonId(personId)
        if (person != null) {
            recordEvent(person, "liveness_fail", "face_ir", "deny", 0, trackedFace)
        }

        // Speak liveness failure hint
        ttsManager.speak("活体检测未通过")

        // Navigate to failure page
        handler.post {
            (activity as? MainActivity)?.navigateToLivenessFail(
                person ?: createSimplePerson(personId, personId)
            )
        }
    }

    /**
     * Create a minimal PersonEntity for display purposes only.
     * This is NOT persisted to the database.
     */
    private fun createSimplePerson(personId: String, name: String): PersonEntity {
        // Every other field keeps the PersonEntity defaults, so employeeNo and validUntil stay
        // unset.
        return PersonEntity().apply {
            this.personId = personId
            this.name = name
            this.userType = "normal"
        }
    }

    /**
     * Check if a person's validity period has expired.
     * Returns true if the person cannot access (expired).
     */
    private fun isPersonExpired(person: PersonEntity): Boolean {
        // A null validUntil never expires; both values are epoch milliseconds, and access is
        // refused only strictly after validUntil, so the exact instant still counts as valid.
        val validUntil = person.validUntil ?: return false
        val now = System.currentTimeMillis()
        return now > validUntil
    }

    /**
     * The timestamp is taken when the executor runs the task, not when this is called. Without a
     * pre-saved photo, the crop uses the controller's latest frame at that moment together with
     * the face's last rectangle.
     */
    private fun recordEvent(
        person: PersonEntity,
        eventType: String,
        authMethod: String,
        result: String,
        similarity: Int,
        trackedFace: TrackedFace? = null,
        preSavedPhotoPath: String? = null
    ) {
        // Runs on dbExecutor, after the screen may already have switched to the result page, so it
        // reaches the database and files through the application.
        dbExecutor.execute {
            try {
                val db = AppDatabase.getInstance(FaceTerminalApp.instance)
                val event = EventEntity().apply {
                    this.timestamp = System.currentTimeMillis()
                    this.eventType = eventType
                    this.personName = person.name
                    this.employeeNo = person.employeeNo ?: ""
                    this.department = ""
                    this.authMethod = authMethod
                    this.result = result
                    // Built by string templates: similarity 87 and personId "1024" give
                    // {"similarity":87,"person_id":"1024"}.
                    this.detail = """{"similarity":$similarity,"person_id":"${person.personId}"}"""

                    // Use pre-saved capture photo if available,
                    // otherwise fall back to trackedFace.lastRect cropping
                    if (!preSavedPhotoPath.isNullOrBlank()) {
                        this.capturePhotoPath = preSavedPhotoPath
                    } else {
                        val controller = FaceTerminalApp.instance.recognitionController
                        val nv21 = controller?.latestNv21Frame
                        val faceRect = trackedFace?.lastRect
                        if (nv21 != null && faceRect != null) {
                            val photoDir = File(FaceTerminalApp.instance.filesDir, "capture_photos")
                            if (!photoDir.exists()) photoDir.mkdirs()
                            // The millisecond timestamp and personId in the name keep the files of
                            // different events apart.
                            val photoFile = File(photoDir, "evt_${System.currentTimeMillis()}_${person.personId}.jpg")
                            if (saveCapturePhoto(photoFile, nv21, faceRect)) {
                                this.capturePhotoPath = photoFile.absolutePath
                            }
                        }
                    }
                }
                // Any failure in building or inserting is logged and the event is dropped; nothing
                // is retried.
                db.eventDao().insert(event)
                Log.d(TAG, "Event recorded: $eventType for ${person.name}")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to record event", e)
            }
        }
    }

    /**
     * Save a capture photo for connector push. Returns the local file path,
     * or null if no frame is available.
     */
    private fun saveCapturePhotoForEvent(personId: String, trackedFace: TrackedFace): String? {
        // Runs synchronously on the recognition thread before the door opens. Returns null when
        // there is no frame, no face rectangle, or any exception, including requireContext on a
        // detached fragment.
        return try {
            val controller = FaceTerminalApp.instance.recognitionController
            val nv21 = controller?.latestNv21Frame ?: return null
            val faceRect = trackedFace.lastRect ?: return null
            val photoDir = File(requireContext().filesDir, "capture_photos")
            if (!photoDir.exists()) photoDir.mkdirs()
            val photoFile = File(photoDir, "evt_${System.currentTimeMillis()}_${personId}.jpg")
            if (saveCapturePhoto(photoFile, nv21, faceRect)) photoFile.absolutePath else null
        } catch (e: Exception) {
            Log.e(TAG, "saveCapturePhotoForEvent failed", e)
            null
        }
    }

    /**
     * Record an unknown person event with optional capture photo.
     */
    private fun recordEventUnknown(
        eventType: String,
        authMethod: String,
        result: String,
        trackedFace: TrackedFace? = null
    ) {
        // Same executor pattern as recordEvent, with the suffix _unknown in place of a personId in
        // the file name.
        dbExecutor.execute {
            try {
                val db = AppDatabase.getInstance(FaceTerminalApp.instance)
                val event = EventEntity().apply {
                    this.timestamp = System.currentTimeMillis()
                    this.eventType = eventType
                    this.personName = ""
                    this.employeeNo = ""
                    this.department = ""
                    this.authMethod = authMethod
                    this.result = result
                    this.detail = "{}"

                    // Save capture photo if available
                    val controller = FaceTerminalApp.instance.recognitionController
                    val nv21 = controller?.latestNv21Frame
                    val faceRect = trackedFace?.lastRect
                    if (nv21 != null && faceRect != null) {
                        val photoDir = File(FaceTerminalApp.instance.filesDir, "capture_photos")
                        if (!photoDir.exists()) photoDir.mkdirs()
                        val photoFile = File(photoDir, "evt_${System.currentTimeMillis()}_unknown.jpg")
                        if (saveCapturePhoto(photoFile, nv21, faceRect)) {
                            this.capturePhotoPath = photoFile.absolutePath
                        }
                    }
                }
                db.eventDao().insert(event)
                Log.d(TAG, "Event recorded: $eventType (unknown)")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to record unknown event", e)
            }
        }
    }

    /**
     * Encodes the whole NV21 frame to JPEG at quality 85, decodes it to a bitmap, then crops the
     * face with 20% padding on each side, clamped to the frame. The crop is rotated 90 degrees and
     * saved as JPEG 85. On a 640x480 frame, the rect (100,200,300,450) pads by 40 and 50 to
     * (60,150,340,500), and the bottom clamps to 480, giving 280x330, saved rotated as 330x280.
     * Returns false on any failure.
     */
    private fun saveCapturePhoto(
        photoFile: File,
        nv21: Nv21Frame,
        faceRect: Rect
    ): Boolean {
        return try {
            val yuvImage = YuvImage(nv21.data, ImageFormat.NV21, nv21.width, nv21.height, null)
            val jpegData = ByteArrayOutputStream().use { baos ->
                yuvImage.compressToJpeg(Rect(0, 0, nv21.width, nv21.height), 85, baos)
                baos.toByteArray()
            }
            val fullBitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.size) ?: return false
            try {
                val rectW = faceRect.width()
                val rectH = faceRect.height()
                val padW = (rectW * 0.2f).toInt()
                val padH = (rectH * 0.2f).toInt()
                // Clamping keeps left and top in [0, size-1] and right and bottom in [1, size], so
                // the crop stays inside the bitmap; the check below rejects a box that is still
                // empty or inverted.
                val cropLeft = (faceRect.left - padW).coerceIn(0, fullBitmap.width - 1)
                val cropTop = (faceRect.top - padH).coerceIn(0, fullBitmap.height - 1)
                val cropRight = (faceRect.right + padW).coerceIn(1, fullBitmap.width)
                val cropBottom = (faceRect.bottom + padH).coerceIn(1, fullBitmap.height)
                val cropW = cropRight - cropLeft
                val cropH = cropBottom - cropTop
                if (cropW <= 0 || cropH <= 0) return false
                val faceBitmap = Bitmap.createBitmap(fullBitmap, cropLeft, cropTop, cropW, cropH)
                val matrix = Matrix().apply { postRotate(90f) }
                val rotated = Bitmap.createBitmap(faceBitmap, 0, 0, faceBitmap.width, faceBitmap.height, matrix, true)
                // createBitmap can hand back its input unchanged, so the source is recycled only
                // when a new bitmap was made.
                if (rotated !== faceBitmap) faceBitmap.recycle()
                photoFile.outputStream().use { out ->
                    rotated.compress(Bitmap.CompressFormat.JPEG, 85, out)
                }
                rotated.recycle()
                Log.d(TAG, "Capture photo saved: ${photoFile.absolutePath}")
                true
            } finally {
                // Runs on every path after a successful decode, including the early false return
                // for an empty crop.
                fullBitmap.recycle()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save capture photo", e)
            false
        }
    }

    /**
     * Order matters: the loops and all queued posts go first, including readiness polls and
     * pending navigations. Next the callback is unhooked so the controller stops calling into this
     * fragment. The executor shutdown follows, and the binding is nulled last.
     */
    override fun onDestroyView() {
        clockRunnable?.let { handler.removeCallbacks(it) }
        debugOverlayRunnable?.let { handler.removeCallbacks(it) }
        // Clear all pending callbacks and messages
        handler.removeCallbacksAndMessages(null)
        // Unwire callback before unbinding view
        val rc = recognitionController
        recognitionController = null
        rc?.setCallback(null)
        // Shutdown executor with timeout to prevent long leak
        val executor = dbExecutor
        // The shutdown wait runs off the main thread, so queued event inserts get up to 2 s to
        // finish without blocking teardown; after that shutdownNow interrupts them.
        Thread {
            executor.shutdown()
            try {
                if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                    executor.shutdownNow()
                }
            } catch (e: InterruptedException) {
                executor.shutdownNow()
            }
        }.start()
        _binding = null
        super.onDestroyView()
    }
}
