/*
 * Shows the app version and build date, and runs a simulated download progress bar on the main
 * thread. A main-looper handler carries every tick: the runnable kept in progressCallback reposts
 * itself every 400 ms and grows the progress by random steps until it reaches 100. The isUpgrading
 * flag stops the check button and the confirmation dialog from starting a second loop.
 * onDestroyView clears pending ticks and nulls the binding, and the build-date post checks for a
 * null binding before touching the view.
 */
package com.dravadex.terminal.ui

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.dravadex.terminal.FaceTerminalApp
import com.dravadex.terminal.MainActivity
import com.dravadex.terminal.R
import com.dravadex.terminal.databinding.FragmentFirmwareUpgradeBinding

/**
 * FirmwareUpgradeFragment - 固件升级页面
 *
 * 功能：
 * - 显示当前固件版本和编译日期
 * - 模拟固件检查与升级进度
 * - 升级操作（带确认弹窗）
 */
class FirmwareUpgradeFragment : Fragment() {

    private var _binding: FragmentFirmwareUpgradeBinding? = null
    /**
     * Throws outside the window from onCreateView to onDestroyView, because _binding is null
     * there.
     */
    private val binding get() = _binding!!

    /**
     * Runs both the build-date result and the progress ticks on the UI thread, so onDestroyView
     * can cancel them all on one handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set true when a simulation starts and false when it completes or the view is destroyed.
     */
    private var isUpgrading = false
    private var progressCallback: Runnable? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentFirmwareUpgradeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupBackButton()
        setupVersionInfo()
        setupButtons()
    }

    private fun setupBackButton() {
        binding.btnBack.setOnClickListener {
            (activity as? MainActivity)?.goBack()
        }
    }

    private fun setupVersionInfo() {
        binding.tvVersion.text = FaceTerminalApp.instance.getAppVersionName()
        // buildDate reads the config table, which Room refuses on the main thread.
        Thread {
            val buildDate = FaceTerminalApp.instance.buildDate
            handler.post {
                // The view may have been destroyed while the thread was reading the config, so the
                // result is dropped.
                if (_binding == null) return@post
                binding.tvBuildDate.text = if (buildDate.isNotEmpty()) "编译日期：$buildDate" else "编译日期：--"
            }
        }.start()
    }

    private fun setupButtons() {
        binding.btnCheckUpdate.setOnClickListener {
            if (!isUpgrading) {
                startUpgradeSimulation()
            }
        }

        binding.btnUpgradeNow.setOnClickListener {
            showUpgradeConfirmation()
        }
    }

    private fun startUpgradeSimulation() {
        isUpgrading = true
        binding.progressContainer.visibility = View.VISIBLE
        binding.btnCheckUpdate.isEnabled = false

        // Captured by the runnable below, so each new simulation starts from 0.
        var progress = 0f

        progressCallback = object : Runnable {
            override fun run() {
                // Random step of up to 15%, never past 100%
                progress += (Math.random().toFloat() * 15f).coerceAtMost(100f - progress)
                // The cap makes 100 exactly reachable: at 92 with a random step of 12, the step is
                // cut to 8 and progress becomes 100.
                if (progress >= 100f) {
                    progress = 100f
                    updateProgress(progress)
                    binding.tvProgress.text = getString(R.string.upgrade_done)
                    binding.btnCheckUpdate.isEnabled = true
                    isUpgrading = false
                } else {
                    updateProgress(progress)
                    // The runnable reposts itself, so the chain ends only when it reaches 100 or
                    // its ticks are removed.
                    handler.postDelayed(this, 400)
                }
            }
        }
        handler.post(progressCallback!!)
    }

    private fun updateProgress(progress: Float) {
        val params = binding.progressFill.layoutParams
        // With a 600 px container, 37.5 percent gives a 225 px fill; a container not yet laid out
        // has width 0, which gives no fill.
        params.width = (binding.progressContainer.width * progress / 100f).toInt()
        binding.progressFill.layoutParams = params
        // toInt truncates, so 99.7 shows as 99.
        binding.tvProgress.text = getString(R.string.upgrade_downloading, progress.toInt())
    }

    private fun showUpgradeConfirmation() {
        val dialog = AlertDialog.Builder(requireContext(), R.style.TerminalAlertDialog)
            .setTitle("固件升级")
            .setMessage("确定要立即升级到 V2.1.0 吗？升级过程中设备将重启。")
            .setPositiveButton(getString(R.string.upgrade_now)) { _, _ ->
                Toast.makeText(requireContext(), "升级已开始...", Toast.LENGTH_SHORT).show()
                // The toast shows in every case, but a running simulation is not restarted.
                if (!isUpgrading) {
                    startUpgradeSimulation()
                }
            }
            .setNegativeButton(getString(R.string.btn_cancel), null)
            .create()

        // Buttons are styled in the show listener because getButton has them only once the dialog
        // is shown.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.accent_cyan)
            )
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.text_secondary)
            )
        }
        dialog.show()
    }

    override fun onDestroyView() {
        progressCallback?.let { handler.removeCallbacks(it) }
        // Passing null clears every pending post on this handler, including a build-date result
        // that has not run yet.
        handler.removeCallbacksAndMessages(null)
        // With its ticks gone the simulation has stopped, so a new view can start it again.
        isUpgrading = false
        _binding = null
        super.onDestroyView()
    }
}
