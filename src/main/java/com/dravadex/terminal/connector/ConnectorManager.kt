/*
 * Coordinates a set of pluggable connectors for the terminal, keeping at most one active and
 * switching between them or back to standalone mode. `init` must run first to capture the
 * application context and build the config store, then `register` fills the registry, then
 * `restoreState` reactivates whatever type id was persisted. `activate` is the single switching
 * path: it optionally wipes local database rows, face-engine memory and media files, stops the old
 * connector, starts the new one and persists its id. Access checks go to the active connector when
 * it is ready, otherwise to the local rule evaluator.
 */
package com.dravadex.terminal.connector

import android.content.Context
import android.util.Log
import com.dravadex.terminal.FaceTerminalApp
import com.dravadex.terminal.data.AppDatabase
import com.dravadex.terminal.faceengine.RecognitionController
import com.dravadex.terminal.faceengine.RuleEvaluator
import com.dravadex.terminal.qingzhou.QingzhouConnector
import com.dravadex.terminal.webadmin.ConfigHelper
import fi.iki.elonen.NanoHTTPD
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * Connector management center
 *
 * Manages the lifecycle of all connectors, ensuring only one is active at a time.
 */
object ConnectorManager {

    private const val TAG = "ConnectorManager"
    /**
     * Config key holding the active connector's type id; an empty value means standalone mode.
     */
    private const val CONFIG_KEY_ACTIVE = "connector.active"

    /**
     * Keyed by each connector's `getTypeId()`, so registering a second connector with the same id
     * replaces the first.
     */
    private val connectors = mutableMapOf<String, Connector>()

    private var configHelper: ConfigHelper? = null
    /**
     * Both stay null until `init` runs; later code relies on `appContext!!`, so calling `activate`
     * earlier would fail here if the `initialized` check were skipped.
     */
    private var appContext: Context? = null

    /**
     * Null means standalone mode; this is the only source for `getActive`, `isActive` and
     * `getActiveTypeId`.
     */
    private var activeConnector: Connector? = null
    private var initialized = false

    fun getConfigHelper(): ConfigHelper? = configHelper

    /**
     * Initialize the ConnectorManager
     */
    fun init(context: Context) {
        // A repeat call keeps the first context and config helper and changes nothing.
        if (initialized) {
            Log.w(TAG, "Already initialized")
            return
        }

        val t0 = android.os.SystemClock.elapsedRealtime()
        appContext = context.applicationContext
        val db = AppDatabase.getInstance(appContext!!)
        Log.i("StartupTrace", "[${android.os.SystemClock.elapsedRealtime() - t0}ms] ConnectorManager.init: AppDatabase.getInstance done")
        configHelper = ConfigHelper(db)

        initialized = true
        Log.i(TAG, "ConnectorManager initialized")
        Log.i("StartupTrace", "[${android.os.SystemClock.elapsedRealtime() - t0}ms] ConnectorManager.init end")
    }

    /**
     * Register a connector
     */
    fun register(connector: Connector) {
        // Replacing an entry does not touch `activeConnector`, so a replaced connector that is
        // active keeps running.
        connectors[connector.getTypeId()] = connector
        Log.i(TAG, "Registered connector: ${connector.getTypeId()} (${connector.getDisplayName()})")
    }

    /**
     * Get all registered connectors
     */
    fun getRegisteredConnectors(): List<Connector> = connectors.values.toList()

    /**
     * Activate a connector with optional local data clearing
     *
     * @param typeId Connector type ID (empty string for standalone mode)
     * @param clearData True to clear local data on mode switch
     */
    @JvmOverloads
    fun activate(typeId: String, clearData: Boolean = true) {
        val t0 = android.os.SystemClock.elapsedRealtime()
        // `t0` was just taken, so this trace line always reports about 0ms; later lines show
        // elapsed time from here.
        Log.i("StartupTrace", "[${android.os.SystemClock.elapsedRealtime() - t0}ms] ConnectorManager.activate($typeId, clearData=$clearData) start")

        if (!initialized) {
            Log.e(TAG, "Not initialized, cannot activate connector")
            return
        }

        // Standalone is represented as "", so `activate("")` while already standalone, or
        // activating the already active id, returns without clearing or restarting anything.
        val oldTypeId = activeConnector?.getTypeId() ?: ""
        val modeChanged = oldTypeId != typeId

        if (!modeChanged) {
            Log.i(TAG, "Connector mode unchanged ('$typeId'), skip activate")
            return
        }

        // Clean up local data on mode switch (conditional based on caller)
        if (clearData) {
            Log.i(TAG, "Connector mode changing: '$oldTypeId' → '$typeId', clearing local data")
            // Wiping happens before the old connector is stopped, and the old connector is the one
            // handed to `clearConnectorCache`.
            clearStandaloneData(AppDatabase.getInstance(appContext!!))
            clearFaceEngineFaces()
            clearConnectorCache(activeConnector)
        }

        // Deactivate current connector
        if (activeConnector != null) {
            Log.i(TAG, "Deactivating connector: ${activeConnector!!.getTypeId()}")
            try {
                // A failing `onStop` is only logged; the connector is dropped either way so the
                // switch continues.
                activeConnector!!.onStop()
            } catch (e: Exception) {
                Log.e(TAG, "Error stopping connector ${activeConnector!!.getTypeId()}", e)
            }
            activeConnector = null
        }

        if (typeId.isEmpty()) {
            // Persisting "" makes `restoreState` come back in standalone mode after restart.
            configHelper?.set(CONFIG_KEY_ACTIVE, "")
            Log.i(TAG, "Switched to standalone mode")
            return
        }

        val connector = connectors[typeId]
        // Reaching here means the old connector is already stopped and data may be cleared, yet
        // the stored key is left unchanged and the manager stays standalone.
        if (connector == null) {
            Log.e(TAG, "Connector not found: $typeId")
            return
        }

        try {
            // `activeConnector` and the stored key are set only after `onStart` returns, so a
            // throwing start leaves standalone mode in memory.
            connector.onStart(appContext!!)
            activeConnector = connector
            configHelper?.set(CONFIG_KEY_ACTIVE, typeId)
            Log.i(TAG, "Activated connector: $typeId")
            Log.i("StartupTrace", "[${android.os.SystemClock.elapsedRealtime() - t0}ms] ConnectorManager.activate($typeId) end (onStart done)")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting connector $typeId", e)
        }
    }

    /**
     * Deactivate current connector (switch to standalone mode)
     */
    fun deactivate() {
        // Uses the default `clearData = true`, so leaving a connector this way wipes local data.
        activate("")
    }

    /**
     * Get currently active connector (may be null)
     */
    fun getActive(): Connector? = activeConnector

    /**
     * Check if a connector is currently active
     */
    fun isActive(): Boolean = activeConnector != null

    /**
     * Get active connector's typeId, or empty string if none
     */
    fun getActiveTypeId(): String = activeConnector?.getTypeId() ?: ""

    /**
     * Evaluate access via connector or fallback to standalone RuleEvaluator
     */
    fun evaluateAccess(
        event: AccessEvent,
        db: AppDatabase,
        personContext: RuleEvaluator.PersonContext? = null
    ): AccessDecision {
        // Reads the field once so the readiness check and the call use the same connector even if
        // it changes meanwhile.
        val connector = activeConnector

        // A connector that exists but is not ready is treated like no connector, and any exception
        // from it also falls back to local rules.
        if (connector != null && connector.isReady()) {
            return try {
                connector.evaluateAccess(event)
            } catch (e: Exception) {
                Log.e(TAG, "Connector evaluateAccess error, falling back to standalone", e)
                fallbackEvaluate(db, personContext)
            }
        }

        return fallbackEvaluate(db, personContext)
    }

    /**
     * Notify the active connector that a door was opened
     */
    fun notifyDoorOpened(event: AccessEvent) {
        val connector = activeConnector ?: return
        try {
            connector.onDoorOpened(event)
        } catch (e: Exception) {
            Log.e(TAG, "Connector onDoorOpened error", e)
        }
    }

    /**
     * Fallback to standalone rule evaluation
     */
    private fun fallbackEvaluate(
        db: AppDatabase,
        personContext: RuleEvaluator.PersonContext?
    ): AccessDecision {
        // Without person details no local rule can run, so the result is a deny.
        if (personContext == null) {
            return AccessDecision(decision = "deny", reason = "no context for evaluation")
        }

        val evaluator = RuleEvaluator(db)
        val action = evaluator.evaluate(personContext)

        // For example, an action of "unlock" with ruleName null gives decision "allow" and reason
        // "default deny"; any other action gives "deny".
        return AccessDecision(
            decision = if (action.action == "unlock") "allow" else "deny",
            reason = action.ruleName ?: "default deny"
        )
    }

    /**
     * Get menu items from the active connector
     */
    fun getActiveMenuItems(): List<MenuItem> = activeConnector?.getMenuItems() ?: emptyList()

    /**
     * Get the active connector's menu info (typeId, displayName, icon, items)
     */
    fun getActiveMenu(): ConnectorMenu? {
        // Returns null in standalone mode, otherwise a snapshot of the connector's current menu
        // data.
        val c = activeConnector ?: return null
        return ConnectorMenu(
            typeId = c.getTypeId(),
            displayName = c.getDisplayName(),
            icon = c.getIcon(),
            items = c.getMenuItems()
        )
    }

    /**
     * Register HTTP routes for ALL registered connectors
     */
    fun registerHttpRoutes(server: NanoHTTPD) {
        // Routes are added for every registered connector, not just the active one, and one
        // failure is logged without stopping the others.
        for ((typeId, connector) in connectors) {
            try {
                connector.registerHttpRoutes(server)
                Log.d(TAG, "HTTP routes registered for $typeId")
            } catch (e: Exception) {
                Log.e(TAG, "Error registering HTTP routes for $typeId", e)
            }
        }
    }

    /**
     * Restore state on Application restart
     */
    fun restoreState() {
        val t0 = android.os.SystemClock.elapsedRealtime()
        Log.i("StartupTrace", "[${android.os.SystemClock.elapsedRealtime() - t0}ms] ConnectorManager.restoreState() start")

        // A missing config helper or a read error both count as standalone.
        val activeTypeId = try {
            configHelper?.getString(CONFIG_KEY_ACTIVE, "") ?: ""
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read connector state", e)
            ""
        }

        Log.i("StartupTrace", "[${android.os.SystemClock.elapsedRealtime() - t0}ms] restoreState: activeTypeId=$activeTypeId")

        // Needs `init` and the registrations done first; an id that is not registered is ignored.
        // `clearData = false` keeps data that already belongs to that mode, and since nothing is
        // active yet, `activate` does not skip it.
        if (activeTypeId.isNotEmpty() && connectors.containsKey(activeTypeId)) {
            Log.i(TAG, "Restoring active connector: $activeTypeId")
            activate(activeTypeId, clearData = false)
        } else {
            Log.i(TAG, "No active connector to restore (standalone mode)")
        }
        Log.i("StartupTrace", "[${android.os.SystemClock.elapsedRealtime() - t0}ms] ConnectorManager.restoreState() end")
    }

    // ---- Data Clearing Functions ----

    /**
     * Clear all local data from the main database
     */
    fun clearStandaloneData(db: AppDatabase) {
        try {
            // The first seven deletes share the outer try, so one failure stops the remaining
            // deletes and the media clearing; persons kept by `deleteAllExceptAdmin` survive the
            // wipe.
            db.personDao().deleteAllExceptAdmin()
            db.departmentDao().deleteAll()
            db.accessRuleDao().deleteAll()
            db.tagDao().deleteAll()
            db.personDepartmentDao().deleteAll()
            db.personTagDao().deleteAll()
            db.eventDao().deleteAll()
            try {
                // Outbox and face-library deletes have their own try blocks, so their failure only
                // logs and the wipe goes on.
                db.qingzhouEntryOutboxDao().deleteAll()
            } catch (e: Exception) {
                Log.w(TAG, "Clear qingzhou outbox skipped: ${e.message}")
            }
            // Clear FaceLibrary from DB (memory cache cleared separately by clearFaceEngineFaces)
            try {
                // `runBlocking` holds the calling thread until the delete inside the coroutine
                // finishes.
                runBlocking { db.faceLibraryDao().deleteAll() }
            } catch (e: Exception) {
                Log.w(TAG, "Clear face_library skipped: ${e.message}")
            }
            clearMediaDirectories()
            Log.i(TAG, "Standalone data cleared from main database")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear standalone data", e)
        }
    }

    /**
     * Clear all media files from local storage
     */
    fun clearMediaDirectories() {
        // Does nothing before `init`, because the directories are resolved from the app context.
        val ctx = appContext ?: return
        clearDirectory(File(ctx.filesDir, "photos"))
        clearDirectory(File(ctx.filesDir, "capture_photos"))
        clearDirectory(File(ctx.cacheDir, "qingzhou_cache"))
    }

    /**
     * Recursively clear a directory (delete all files, keep the directory)
     */
    private fun clearDirectory(dir: File) {
        try {
            // Children are emptied depth-first before `delete`, since a non-empty directory cannot
            // be deleted; the top directory itself is kept.
            if (!dir.exists()) return
            dir.listFiles()?.forEach { file ->
                try {
                    if (file.isDirectory) {
                        clearDirectory(file)
                    }
                    // A false return from `delete` is not checked, so files that stay behind are
                    // not logged.
                    file.delete()
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to delete ${file.absolutePath}: ${e.message}")
                }
            }
            Log.i(TAG, "Cleared directory: ${dir.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear directory ${dir.absolutePath}", e)
        }
    }

    /**
     * Clear FaceEngine face data from memory cache
     */
    fun clearFaceEngineFaces() {
        try {
            // When no controller is available from the app, nothing is cleared and the success
            // message is still logged.
            val rc = RecognitionController.getFromApp()
            rc?.clearAllFaceData()
            Log.i(TAG, "FaceEngine memory cache cleared")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear FaceEngine cache", e)
        }
    }

    /**
     * Clear connector-specific cache
     */
    fun clearConnectorCache(connector: Connector?) {
        // A QingzhouConnector clears its own cache; for any other connector or null, the same
        // cache directory is emptied directly, or nothing happens when `appContext` is null.
        if (connector is QingzhouConnector) {
            try {
                connector.clearCache()
                Log.i(TAG, "Connector cache cleared")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to clear connector cache", e)
            }
        } else {
            clearDirectory(File(appContext?.cacheDir ?: return, "qingzhou_cache"))
        }
    }

    /**
     * Get device MAC address
     */
    fun getDeviceMac(): String {
        return try {
            // Any exception from reading the MAC yields an empty string, so callers must handle
            // "".
            FaceTerminalApp.instance.getEthMac()
        } catch (e: Exception) {
            ""
        }
    }
}
