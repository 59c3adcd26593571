/*
 * Shows a live clock and date, and lets the user pick a date and time through dialogs, choose a
 * time zone from a fixed list, and type an NTP address with the activity's custom keyboard.
 * onViewCreated wires each part in turn. startClock posts a runnable on the main-thread handler
 * that reschedules itself every second, and onDestroyView removes it before clearing the binding.
 * The chosen date, hour and minute stay in fields that seed the next dialog. Save and Sync only
 * show toasts, and Sync also refreshes the clock text at once.
 */
package com.dravadex.terminal.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.dravadex.terminal.MainActivity
import com.dravadex.terminal.R
import com.dravadex.terminal.databinding.FragmentTimeSettingsBinding
import com.dravadex.terminal.ui.keyboard.KeyboardType
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 时间设置页面
 * 系统时间配置、NTP服务器、时区
 */
class TimeSettingsFragment : Fragment() {

    private var _binding: FragmentTimeSettingsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!
    private val handler = Handler(Looper.getMainLooper())
    private var clockRunnable: Runnable? = null
    private val fullTimeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    /**
     * The weekday pattern EEEE uses Locale.CHINA, so the weekday name is Chinese whatever the
     * device locale is.
     */
    private val fullDateFormat = SimpleDateFormat("yyyy-MM-dd EEEE", Locale.CHINA)

    private var selectedDate: Calendar = Calendar.getInstance()
    private var selectedHour: Int = 12
    /**
     * The first time dialog opens at 12:36, not at the current time; the date starts at today.
     */
    private var selectedMinute: Int = 36

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentTimeSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupBackButton()
        setupTimezoneSpinner()
        setupDateTimePickers()
        setupButtons()
        setupKeyboard()
        startClock()
    }

    private fun setupBackButton() {
        binding.btnBack.setOnClickListener {
            (activity as? MainActivity)?.goBack()
        }
    }

    private fun setupTimezoneSpinner() {
        val timezones = arrayOf(
            "Asia/Shanghai (UTC+8)",
            "Asia/Tokyo (UTC+9)",
            "Asia/Singapore (UTC+8)",
            "Asia/Seoul (UTC+9)",
            "Asia/Hong_Kong (UTC+8)"
        )
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, timezones)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spinnerTimezone.adapter = adapter
    }

    private fun setupDateTimePickers() {
        // 日期选择器
        binding.etDate.setOnClickListener {
            DatePickerDialog(
                requireContext(),
                R.style.TerminalDatePicker,
                { _, year, month, day ->
                    selectedDate.set(year, month, day)
                    // DatePicker months are zero-based, so month 0 is shown as "01".
                    binding.etDate.setText(String.format(Locale.getDefault(), "%04d-%02d-%02d", year, month + 1, day))
                },
                selectedDate.get(Calendar.YEAR),
                selectedDate.get(Calendar.MONTH),
                selectedDate.get(Calendar.DAY_OF_MONTH)
            ).show()
        }

        // 时间选择器
        binding.etTime.setOnClickListener {
            TimePickerDialog(
                requireContext(),
                R.style.TerminalTimePicker,
                { _, hour, minute ->
                    selectedHour = hour
                    selectedMinute = minute
                    // Zero padding turns hour 9, minute 5 into "09:05".
                    binding.etTime.setText(String.format(Locale.getDefault(), "%02d:%02d", hour, minute))
                },
                selectedHour,
                selectedMinute,
                true // 24小时制
            ).show()
        }
    }

    private fun setupButtons() {
        binding.btnSave.setOnClickListener {
            Toast.makeText(requireContext(), getString(R.string.toast_saved), Toast.LENGTH_SHORT).show()
        }

        binding.btnSync.setOnClickListener {
            Toast.makeText(requireContext(), getString(R.string.toast_synced), Toast.LENGTH_SHORT).show()
            // 模拟从NTP同步时间
            val now = Date()
            // This shows the device's current time, which the next clock tick would show anyway.
            binding.tvClock.text = fullTimeFormat.format(now)
            binding.tvDate.text = fullDateFormat.format(now)
        }
    }

    private fun setupKeyboard() {
        // If the activity is not MainActivity or has no keyboard, no listeners are set and etNtp
        // keeps the system keyboard.
        val keyboard = (activity as? MainActivity)?.getCustomKeyboard() ?: return

        // NTP输入框禁止系统键盘
        binding.etNtp.showSoftInputOnFocus = false

        binding.etNtp.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                keyboard.show(binding.etNtp, KeyboardType.ALPHANUMERIC)
            } else if (keyboard.isShowing()) {
                keyboard.hide()
            }
        }

        // 点击空白区域收起键盘
        binding.root.setOnTouchListener { _, _ ->
            if (keyboard.isShowing()) {
                keyboard.hide()
                // Moves focus to the root so etNtp is no longer focused after the keyboard closes.
                binding.root.requestFocus()
            }
            // Returns false so the touch is still dispatched as usual.
            false
        }
    }

    private fun startClock() {
        clockRunnable = object : Runnable {
            override fun run() {
                val now = Date()
                binding.tvClock.text = fullTimeFormat.format(now)
                binding.tvDate.text = fullDateFormat.format(now)
                // The one-second delay counts from the end of each run, so updates can drift
                // slightly.
                handler.postDelayed(this, 1000)
            }
        }
        // Posting right away fills the clock at once instead of after one second.
        handler.post(clockRunnable!!)
    }

    override fun onDestroyView() {
        // Must happen before the binding is cleared, or a pending tick would read a null binding
        // and crash.
        clockRunnable?.let { handler.removeCallbacks(it) }
        _binding = null
        super.onDestroyView()
    }
}
