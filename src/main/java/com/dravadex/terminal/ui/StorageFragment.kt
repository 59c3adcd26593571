/*
 * Shows a storage screen with five usage bars (face records, system logs, recognition events,
 * capture photos, database file) plus two buttons that open confirmation dialogs. After inflation,
 * onViewCreated wires the back button, reads person and event counts on a worker thread and posts
 * them to setupStorageBars. That method computes each bar's used amount, limit and percentage,
 * then grades it through levelOf. setupStorageBar colours the bar and sizes its fill. The binding
 * exists only between onCreateView and onDestroyView, so posted callbacks check _binding before
 * touching views.
 */
package com.dravadex.terminal.ui

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.dravadex.terminal.FaceTerminalApp
import com.dravadex.terminal.MainActivity
import com.dravadex.terminal.R
import com.dravadex.terminal.data.AppDatabase
import com.dravadex.terminal.databinding.FragmentStorageBinding
import com.dravadex.terminal.databinding.ItemStorageBarBinding
import com.dravadex.terminal.hardware.DeviceInfoProvider
import com.dravadex.terminal.logging.LogFileManager
import java.io.File

class StorageFragment : Fragment() {

    private var _binding: FragmentStorageBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so code that runs later must test
     * _binding instead.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentStorageBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupBackButton()
        // Room refuses queries on the main thread: the counts are read on a worker thread and the
        // bars are filled back on the main thread once the view is still there.
        val db = AppDatabase.getInstance(FaceTerminalApp.instance)
        Thread {
            val personCount = db.personDao().count
            val eventCount = db.eventDao().count
            view.post { if (_binding != null) setupStorageBars(personCount, eventCount) }
        }.start()
        setupClearButtons()
    }

    private fun setupBackButton() {
        binding.btnBack.setOnClickListener {
            (activity as? MainActivity)?.goBack()
        }
    }

    private fun setupStorageBars(personCount: Int, eventCount: Int) {
        val app = FaceTerminalApp.instance
        val storageInfo = DeviceInfoProvider.getStorageInfo()
        val logManager = app.logFileManager

        // Summary
        binding.tvStorageTotal.text = "总容量 ${formatBytes(storageInfo.totalBytes)} · 可用 ${formatBytes(storageInfo.availableBytes)}"

        // 1. Face DB: actual person count / capacity
        val faceCap: Int = 20000
        // toFloat avoids integer division, which would give 0 for any count below the cap; e.g.
        // 5,000 persons gives 5000 / 20000 * 100 = 25%.
        val faceDbPercentage = (personCount.toFloat() / faceCap) * 100f
        val faceDbDesc = "${formatCount(personCount.toLong())} 人 / ${formatCount(faceCap.toLong())}"

        // 2. System Logs: actual total size / max storage
        val sysLogSize = logManager?.getTotalSize() ?: 0L
        // The log budget is the per-file limit times the file count; the guard keeps a zero
        // product from dividing.
        val sysLogMax = LogFileManager.MAX_FILE_SIZE * LogFileManager.MAX_FILE_COUNT
        val sysLogPercentage = if (sysLogMax > 0) {
            (sysLogSize.toFloat() / sysLogMax) * 100f
        } else 0f
        val sysLogDesc = "${formatBytes(sysLogSize)} / ${formatBytes(sysLogMax)}"

        // 3. Events: actual count / default capacity
        val eventCap = 500_000L
        // E.g. 400,000 events gives 80%, which levelOf grades WARN.
        val eventsPercentage = if (eventCap > 0) {
            (eventCount.toFloat() / eventCap) * 100f
        } else 0f
        val eventsDesc = "${formatCount(eventCount.toLong())} 条 / ${formatCount(eventCap)}"

        // 4. Snapshots: actual dir size / default capacity
        val captureDir = java.io.File(app.filesDir, "capture_photos")
        val snapshotsSize = dirSize(captureDir)
        // 500 × 1024 × 1024 = 524,288,000 bytes, which formatBytes shows as "500.0 MB".
        val snapshotsMax = 500L * 1024L * 1024L // 500 MB
        val snapshotsPercentage = if (snapshotsMax > 0) {
            (snapshotsSize.toFloat() / snapshotsMax) * 100f
        } else 0f
        val snapshotsDesc = "${formatBytes(snapshotsSize)} / ${formatBytes(snapshotsMax)}"

        // 5. Config: actual database file size / max storage
        val dbFile = app.getDatabasePath("face_admin.db")
        // A database file that does not exist yet counts as 0 bytes instead of failing.
        val configSize = if (dbFile.exists()) dbFile.length() else 0L
        val configMax = 50L * 1024L * 1024L // 50 MB
        val configPercentage = if (configMax > 0) {
            (configSize.toFloat() / configMax) * 100f
        } else 0f
        val configDesc = "${formatBytes(configSize)} / ${formatBytes(configMax)}"

        // Each entry holds the binding of an included bar layout. The on-screen order comes from the
        // layout, not from this list.
        val items = listOf(
            StorageData(binding.storageFaceDb, getString(R.string.storage_face_db), faceDbDesc, faceDbPercentage, levelOf(faceDbPercentage)),
            StorageData(binding.storageSysLog, getString(R.string.storage_sys_log), sysLogDesc, sysLogPercentage, levelOf(sysLogPercentage)),
            StorageData(binding.storageEvents, getString(R.string.storage_events), eventsDesc, eventsPercentage, levelOf(eventsPercentage)),
            StorageData(binding.storageSnapshots, getString(R.string.storage_snapshots), snapshotsDesc, snapshotsPercentage, levelOf(snapshotsPercentage)),
            StorageData(binding.storageConfig, getString(R.string.storage_config), configDesc, configPercentage, levelOf(configPercentage))
        )

        items.forEach { setupStorageBar(it) }
    }

    private enum class StorageLevel { OK, WARN, DANGER }

    /**
     * Both bounds are strict, so exactly 90% is WARN and exactly 75% is OK.
     */
    private fun levelOf(percentage: Float): StorageLevel = when {
        percentage > 90f -> StorageLevel.DANGER
        percentage > 75f -> StorageLevel.WARN
        else -> StorageLevel.OK
    }

    private fun formatCount(n: Long): String = when {
        // Integer division truncates: 12,345 shows as "12k" and 20,000 as "20k", while 9,999 stays
        // "9999".
        n >= 10_000L -> "${n / 1000}k"
        else -> n.toString()
    }

    private fun formatBytes(bytes: Long): String {
        return when {
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> "${bytes / 1024} KB"
            // MB and GB keep decimals, but B and KB use integer division; e.g. 1,572,864 bytes
            // gives "1.5 MB". String.format uses the default locale, so the decimal separator can
            // differ.
            bytes < 1024 * 1024 * 1024 -> String.format("%.1f MB", bytes / (1024.0 * 1024.0))
            else -> String.format("%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0))
        }
    }

    private fun dirSize(dir: java.io.File): Long {
        if (!dir.exists()) return 0L
        // walkTopDown recurses into subfolders; only regular files add their length, so
        // directories themselves add nothing.
        return dir.walkTopDown().filter { it.isFile }.map { it.length() }.sum()
    }

    private fun setupStorageBar(data: StorageData) {
        data.binding.tvName.text = data.name
        data.binding.tvPct.text = data.desc

        // The level picks both the text colour of the description and the fill drawable.
        when (data.level) {
            StorageLevel.OK -> {
                data.binding.tvPct.setTextColor(ContextCompat.getColor(requireContext(), R.color.accent_cyan))
                data.binding.storageFill.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_storage_fill_ok)
            }
            StorageLevel.WARN -> {
                data.binding.tvPct.setTextColor(ContextCompat.getColor(requireContext(), R.color.accent_amber))
                data.binding.storageFill.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_storage_fill_warn)
            }
            StorageLevel.DANGER -> {
                data.binding.tvPct.setTextColor(ContextCompat.getColor(requireContext(), R.color.accent_red))
                data.binding.storageFill.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_storage_fill_warn)
            }
        }

        // Posting defers sizing until the bar has been laid out, so root.width is real rather than
        // 0; e.g. a 400 px bar at 25% gets a 100 px fill.
        data.binding.root.post {
            val params = data.binding.storageFill.layoutParams
            params.width = (data.binding.root.width * data.percentage / 100f).toInt()
            data.binding.storageFill.layoutParams = params
        }
    }

    private fun setupClearButtons() {
        binding.btnClearLogs.setOnClickListener {
            showConfirmDialog("确定要清除系统日志和抓拍图片吗？此操作不可撤销。", getString(R.string.toast_cleaned))
        }
        binding.btnClearEvents.setOnClickListener {
            showConfirmDialog("确定要清除本地识别事件吗？未同步的事件将永久丢失。", getString(R.string.toast_events_cleared))
        }
    }

    /**
     * One builder serves both clear buttons; only the message and the toast text differ, and the
     * cancel button passes null so it just dismisses.
     */
    private fun showConfirmDialog(message: String, successToast: String) {
        val dialog = android.app.AlertDialog.Builder(requireContext(), R.style.TerminalAlertDialog)
            .setTitle(getString(R.string.storage_title))
            .setMessage(message)
            .setPositiveButton(getString(R.string.btn_confirm)) { _, _ ->
                Toast.makeText(requireContext(), successToast, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(getString(R.string.btn_cancel), null)
            .create()

        // getButton returns the buttons only once the dialog is shown, so their colours are set in
        // the show listener rather than before show().
        dialog.setOnShowListener {
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)?.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.accent_red)
            )
            dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE)?.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.text_secondary)
            )
        }
        dialog.show()
    }

    override fun onDestroyView() {
        // Clearing the reference before super releases the view tree; the posted count callback
        // then sees null and skips filling the bars.
        _binding = null
        super.onDestroyView()
    }

    /**
     * Carries one bar's computed values from setupStorageBars to setupStorageBar, paired with the
     * included layout binding that displays them.
     */
    private data class StorageData(
        val binding: ItemStorageBarBinding,
        val name: String,
        val desc: String,
        val percentage: Float,
        val level: StorageLevel
    )
}
