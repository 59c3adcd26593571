package com.dravadex.terminal.hardware

import android.content.Context
import android.os.Environment
import android.os.StatFs
import android.util.Log
import com.gt.Manager

/**
 * Device information & network configuration provider.
 *
 * Wraps GT Manager methods:
 * - Device info (SN, model, firmware, MAC, version)
 * - Ethernet configuration (DHCP/static IP)
 * - Storage info
 *
 * Device info values are cached on first access.
 */
object DeviceInfoProvider {

    private const val TAG = "DeviceInfoProvider"

    private var appContext: Context? = null

    private val ctx: Context
        get() = appContext
            ?: throw IllegalStateException("DeviceInfoProvider not initialized. Call init() first.")

    /**
     * Initialize with application context. Must be called once before any
     * GT API calls.
     *
     * @param context Application context
     */
    fun init(context: Context) {
        // The application context is stored rather than the caller's, because this object lives as
        // long as the process.
        appContext = context.applicationContext
        Log.i(TAG, "DeviceInfoProvider initialized")
    }

    // ------------------------------------------------------------------
    // Device information (cached on first access)
    // ------------------------------------------------------------------

    /** Device serial number. */
    val deviceSn: String by lazy {
        // Before init() the getter for ctx throws inside safeCall, so the fallback is returned.
        // Lazy keeps whatever the first access produced, fallback included, for the life of the
        // process and never retries.
        safeCall("deviceSn") { Manager.getDeviceSN(ctx) } ?: "unknown"
    }

    /** Device model name. */
    val deviceModel: String by lazy {
        safeCall("deviceModel") { Manager.getDeviceModel(ctx) } ?: "unknown"
    }

    /** Firmware version string. */
    val firmwareVersion: String by lazy {
        safeCall("firmwareVersion") { Manager.getFirmwareVersion(ctx) } ?: "unknown"
    }

    /** Ethernet MAC address (e.g. "FF:FF:FF:FF:FF:FF"). */
    val ethMac: String by lazy {
        safeCall("ethMac") { Manager.getEthMac(ctx) } ?: "00:00:00:00:00:00"
    }

    /** API version string. */
    val apiVersion: String by lazy {
        safeCall("apiVersion") { Manager.getVersion(ctx) } ?: "unknown"
    }

    /** Full API version info. */
    val apiVersionFull: String by lazy {
        safeCall("apiVersionFull") { Manager.getVersionFull(ctx) } ?: "unknown"
    }

    // ------------------------------------------------------------------
    // Ethernet configuration
    // ------------------------------------------------------------------

    /** Whether Ethernet is currently enabled. */
    val isEthernetEnabled: Boolean
        get() = safeCall("isEthernetEnabled") { Manager.isEthernetEnabled(ctx) } ?: false

    /**
     * Enable or disable Ethernet connectivity.
     *
     * @param enabled true to enable, false to disable
     */
    fun setEthernetEnabled(enabled: Boolean) {
        // Failures are only logged, so the caller gets no signal that the change did not apply.
        safeCall("setEthernetEnabled") { Manager.setEthernetEnable(ctx, enabled) }
    }

    /**
     * Configure Ethernet network parameters.
     *
     * @param dhcp true to use DHCP (auto-assigned IP)
     * @param ip Static IP address (e.g. "192.168.1.100")
     * @param mask Subnet mask (e.g. "255.255.255.0")
     * @param gateway Gateway address (e.g. "192.168.1.1")
     * @param dns1 Primary DNS server
     * @param dns2 Secondary DNS server
     */
    fun setEthernetConfiguration(
        dhcp: Boolean,
        ip: String?,
        mask: String?,
        gateway: String?,
        dns1: String?,
        dns2: String?,
    ) {
        // Failures are only logged here too. The call returns normally whether or not the
        // configuration was applied.
        safeCall("setEthernetConfiguration") {
            Manager.setEthernetConfiguration(ctx, dhcp, ip, mask, gateway, dns1, dns2)
        }
    }

    // ------------------------------------------------------------------
    // Storage information (non-GT API, using Android StatFs)
    // ------------------------------------------------------------------

    /** Storage space information. */
    data class StorageInfo(
        val totalBytes: Long,
        val usedBytes: Long,
        val availableBytes: Long,
    ) {
        /**
         * A zero total yields 0.0 instead of NaN. For example, 3 GB used of 12 GB gives 25.0.
         */
        val usagePercent: Double get() = if (totalBytes > 0) usedBytes.toDouble() / totalBytes * 100.0 else 0.0
    }

    /**
     * Get data partition storage information using Android StatFs.
     */
    fun getStorageInfo(): StorageInfo {
        val dataDir = Environment.getDataDirectory()
        val stat = StatFs(dataDir.absolutePath)
        val blockSize = stat.blockSizeLong
        // Long arithmetic here. For example, 1,000,000 blocks of 4096 bytes gives 4,096,000,000
        // bytes.
        val totalBytes = stat.blockCountLong * blockSize
        val availableBytes = stat.availableBlocksLong * blockSize
        // availableBlocksLong counts only blocks usable by apps, so reserved blocks are counted as
        // used.
        val usedBytes = totalBytes - availableBytes
        return StorageInfo(totalBytes, usedBytes, availableBytes)
    }

    // ------------------------------------------------------------------
    // Helper
    // ------------------------------------------------------------------

    /** Runs a GT API call, logging and returning null if it throws. */
    private fun <T> safeCall(name: String, block: () -> T): T? {
        return try {
            block()
        } catch (e: Exception) {
            Log.w(TAG, "GT API call '$name' failed: ${e.message}")
            null
        }
    }
}
