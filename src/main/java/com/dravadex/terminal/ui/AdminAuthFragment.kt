/*
 * Gates entry to the settings screen behind an admin password typed on the in-app keyboard.
 * onViewCreated wires up the back button, the visibility toggle and the keyboard, and the
 * keyboard's Done action triggers verifyPassword. That method reads the stored value from the
 * system config table on a worker thread, checks the input, and posts the result to the
 * main-thread handler. On success the handler clears the field and navigates; on failure it shows
 * a timed error with a shake. The handler and the nullable binding are shared state: onDestroyView
 * drops pending callbacks and nulls the binding, and posted work checks for that.
 */
package com.dravadex.terminal.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dravadex.terminal.MainActivity
import com.dravadex.terminal.R
import com.dravadex.terminal.data.AppDatabase
import com.dravadex.terminal.databinding.FragmentAdminAuthBinding
import com.dravadex.terminal.ui.keyboard.CustomKeyboardView
import com.dravadex.terminal.ui.keyboard.KeyboardType
import com.dravadex.terminal.webadmin.AdminPasswordHelper

class AdminAuthFragment : Fragment() {

    private var _binding: FragmentAdminAuthBinding? = null
    /**
     * Throws if read outside the onCreateView to onDestroyView window, so code that may run later
     * checks _binding instead.
     */
    private val binding get() = _binding!!
    /**
     * Main-looper handler, so verification results and the delayed error hide run on the UI
     * thread. It is cleared in onDestroyView.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var isPasswordVisible = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentAdminAuthBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupBackButton()
        setupEyeToggle()
        setupKeyboard()
    }

    private fun setupBackButton() {
        binding.btnBack.setOnClickListener {
            (activity as? MainActivity)?.goBack()
        }
    }

    private fun setupEyeToggle() {
        binding.btnToggleEye.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            updatePasswordVisibility()
        }
    }

    private fun updatePasswordVisibility() {
        val editText = binding.passwordInput
        // Changing inputType can move the cursor, so its end position is captured here and
        // restored at the end of the method.
        val cursorPos = editText.selectionEnd
        if (isPasswordVisible) {
            // Show password
            editText.inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            binding.btnToggleEye.setImageResource(R.drawable.ic_eye_open)
        } else {
            // Hide password
            editText.inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_PASSWORD
            binding.btnToggleEye.setImageResource(R.drawable.ic_eye_closed)
        }
        editText.setSelection(cursorPos)
    }

    private fun setupKeyboard() {
        val keyboard = binding.keyboard
        // Keeps the keyboard on screen after Done, so a wrong password can be retyped without
        // reopening it.
        keyboard.hideOnDone = false
        keyboard.actionListener = object : CustomKeyboardView.OnActionListener {
            override fun onDone() {
                verifyPassword()
            }
        }
        keyboard.show(binding.passwordInput, KeyboardType.ALPHANUMERIC)
    }

    private fun verifyPassword() {
        val input = binding.passwordInput.text?.toString() ?: ""
        // Empty input does nothing: no thread is started and no error is shown.
        if (input.isEmpty()) return

        // Defer DB access off main thread
        Thread {
            // Runs on the worker thread. Any exception inside getStoredPasswordHash, including
            // requireContext on a detached fragment, is caught and logged there.
            val storedHash = getStoredPasswordHash()
            val valid = if (storedHash == "admin123") {
                input == storedHash
            } else {
                AdminPasswordHelper.verify(input, storedHash)
            }
            handler.post {
                // The view may have been destroyed while the thread ran, and binding would throw
                // then, so the result is dropped.
                if (_binding == null) return@post
                if (valid) resetAndNavigate() else showError()
            }
        }.start()
    }

    private fun getStoredPasswordHash(): String {
        return try {
            // Blocking database call, so this method must only run off the main thread, as
            // verifyPassword arranges.
            val db = AppDatabase.getInstance(requireContext())
            val config = db.systemConfigDao().getByKey("system.admin_password_hash")
            val stored = config?.configValue
            if (!stored.isNullOrEmpty()) stored else "admin123"
        } catch (e: Exception) {
            Log.e("AdminAuth", "Failed to read password hash", e)
            "admin123"
        }
    }

    private fun resetAndNavigate() {
        // Clearing the field and hiding the error before navigating means that returning to this
        // screen shows a fresh, empty input.
        binding.passwordInput.text?.clear()
        binding.tvError.visibility = View.GONE
        try {
            (activity as? MainActivity)?.navigateTo(MainActivity.SCREEN_SETTINGS)
        } catch (e: Exception) {
            Log.e("AdminAuth", "Navigation failed", e)
        }
    }

    private fun showError() {
        // The error stays visible for 2 seconds. Each failure posts another hide, and
        // onDestroyView removes any that are still pending.
        binding.tvError.visibility = View.VISIBLE
        binding.passwordInput.text?.clear()
        // Shake animation
        val passwordInput = binding.passwordInput
        // Cancelling first stops a shake left over from an earlier failure, so a quick retry does
        // not start from a shifted offset.
        passwordInput.animate().cancel()
        // Five chained 50 ms steps move the field to -8, 8, -8 and 8 px, then back to 0, about 250
        // ms in all. Each step starts only when the previous one ends.
        passwordInput.animate()
            .translationX(-8f).setDuration(50)
            .withEndAction {
                passwordInput.animate().translationX(8f).setDuration(50)
                    .withEndAction {
                        passwordInput.animate().translationX(-8f).setDuration(50)
                            .withEndAction {
                                passwordInput.animate().translationX(8f).setDuration(50)
                                    .withEndAction {
                                        passwordInput.animate().translationX(0f).setDuration(50).start()
                                    }.start()
                            }.start()
                    }.start()
            }.start()

        // Hide error after 2 seconds
        handler.postDelayed({ binding.tvError.visibility = View.GONE }, 2000)
    }

    override fun onDestroyView() {
        // Pending result and hide callbacks are removed before the binding is nulled, since the
        // hide callback reads binding without a null check.
        handler.removeCallbacksAndMessages(null)
        _binding = null
        super.onDestroyView()
    }
}
