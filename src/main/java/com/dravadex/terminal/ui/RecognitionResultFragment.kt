/*
 * Shows a full-screen recognition result for one of five outcomes, using the type and person
 * details that newInstance places in the arguments. onViewCreated reads the type and, for SUCCESS
 * only, loads display settings and resolves employee number and department on a worker thread. It
 * then posts back to the main thread to fill in the layout and start the countdown. Each setup
 * method switches between the success panel and the centered message panel and colors the
 * countdown bar; BLACKLIST also starts looping dot animations. Background work and posted
 * callbacks check _binding, which onDestroyView clears after cancelling the alarm animators and
 * pending handler posts.
 */
package com.dravadex.terminal.ui

import android.animation.ValueAnimator
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.dravadex.terminal.FaceTerminalApp
import com.dravadex.terminal.MainActivity
import com.dravadex.terminal.R
import com.dravadex.terminal.connector.ConnectorManager
import com.dravadex.terminal.data.AppDatabase
import com.dravadex.terminal.data.entity.PersonEntity
import com.dravadex.terminal.databinding.FragmentRecognitionResultBinding
import com.dravadex.terminal.qingzhou.QingzhouConnector
import com.dravadex.terminal.webadmin.ConfigHelper

import java.io.File

/**
 * Recognition result display fragment
 *
 * Shows recognition results with different layouts:
 * - SUCCESS: Paper-badge style person photo + name + employee no + dept
 * - FAILURE: Red cross icon + unregistered message
 * - BLACKLIST: Amber warning icon + alarm indicator
 * - LIVENESS_FAIL: Warning icon + spoof attempt message
 * - DENIED: Red access denied icon + permission message
 *
 * A bottom countdown progress bar returns to the previous screen when it runs out.
 */
class RecognitionResultFragment : Fragment() {

    /**
     * Travels through the arguments by its constant name and is parsed back with valueOf, so each
     * constant's name is the stored key.
     */
    enum class ResultType {
        SUCCESS,
        FAILURE,
        BLACKLIST,
        LIVENESS_FAIL,
        DENIED
    }

    /**
     * Returned by resolvePersonDisplayInfo; a null field means no source supplied that value, and
     * setupSuccess then hides the matching line.
     */
    private data class PersonDisplayInfo(
        val employeeNo: String?,
        val departmentText: String?
    )

    /**
     * Built once off the main thread and handed to setupSuccess. A show flag alone does not reveal
     * a line; its text must also be non-empty.
     */
    private data class ResultUiConfig(
        val showPhoto: Boolean,
        val showName: Boolean,
        val showEmployeeNo: Boolean,
        val showDepartment: Boolean,
        val employeeNo: String?,
        val departmentText: String?
    )

    /**
     * Set only between onCreateView and onDestroyView. Code that may run after the view is gone
     * checks this field, because binding throws through !! once it is null.
     */
    private var _binding: FragmentRecognitionResultBinding? = null
    private val binding get() = _binding!!
    /**
     * Lets worker threads hand results back to the main thread; onDestroyView drops whatever is
     * still queued here.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the blacklist dot animators, which repeat without end, so onDestroyView can cancel
     * them.
     */
    private val alarmAnimators = mutableListOf<ValueAnimator>()

    companion object {
        private const val TAG = "RecognitionResult"
        private const val ARG_TYPE = "result_type"
        private const val ARG_NAME = "name"
        private const val ARG_EMPLOYEE_ID = "employee_id"
        private const val ARG_SIMILARITY = "similarity"
        private const val ARG_PHOTO_PATH = "photo_path"
        private const val ARG_PERSON_ID = "person_id"
        private const val ARG_DEPARTMENT = "department"
        // Time for the countdown bar to run from full to empty before goBack is called.
        private const val DISPLAY_DURATION_MS = 3000L

        // Only the type is required. Without a person, no name, id, photo or employee number is
        // stored, so the success screen shows "---" and resolvePersonDisplayInfo returns empty
        // info. Null person fields are stored as empty strings, which every reader here treats as
        // missing through isNullOrEmpty. Similarity is stored only when a person is given.
        fun newInstance(type: ResultType, person: PersonEntity? = null, similarity: Int = 0): RecognitionResultFragment {
            val f = RecognitionResultFragment()
            f.arguments = Bundle().apply {
                putString(ARG_TYPE, type.name)
                person?.let {
                    putString(ARG_NAME, it.name)
                    putString(ARG_EMPLOYEE_ID, it.employeeNo ?: "")
                    putInt(ARG_SIMILARITY, similarity)
                    putString(ARG_PHOTO_PATH, it.photoPath ?: "")
                    putString(ARG_PERSON_ID, it.personId ?: "")
                    // Department is resolved later from the person ID
                }
            }
            return f
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentRecognitionResultBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing type argument falls back to SUCCESS.
        val typeStr = arguments?.getString(ARG_TYPE) ?: ResultType.SUCCESS.name
        val type = ResultType.valueOf(typeStr)

        // Load UI config on background thread to avoid DB on UI thread
        Thread({
            // Only the success layout needs settings and person lookups; every other type passes
            // null and skips database work.
            val uiConfig = if (type == ResultType.SUCCESS) loadResultUiConfig() else null
            handler.post {
                // The worker may finish after the view is destroyed, and a post made after
                // onDestroyView is not removed by it, so this check stops setup on a dead view.
                if (_binding == null) return@post
                setupResult(type, uiConfig)
                // The countdown starts only after the layout for this type is in place, so the
                // bar's color is set before it begins to shrink.
                startCountdown()
            }
        }, "result-ui-config").start()
    }

    /**
     * Loads the result display settings together with the person's employee no and department.
     * Must be called on a background thread. The fragment may be detached by then, so the
     * database is reached through the application.
     */
    private fun loadResultUiConfig(): ResultUiConfig {
        // Each key has its own default. Photo, name and employee number are shown unless
        // configured off; department is hidden unless configured on.
        val configHelper = ConfigHelper(AppDatabase.getInstance(FaceTerminalApp.instance))
        val personDisplayInfo = resolvePersonDisplayInfo(arguments?.getString(ARG_PERSON_ID))
        return ResultUiConfig(
            showPhoto = configHelper.getBool("ui.result.show_photo", true),
            showName = configHelper.getBool("ui.result.show_name", true),
            showEmployeeNo = configHelper.getBool("ui.result.show_employee_no", true),
            showDepartment = configHelper.getBool("ui.result.show_department", false),
            employeeNo = personDisplayInfo.employeeNo,
            departmentText = personDisplayInfo.departmentText
        )
    }

    /**
     * Resolve department and employeeNo from personId.
     * For qingzhou: tries cacheManager first, then falls back to local DB.
     * Must be called on a background thread.
     */
    private fun resolvePersonDisplayInfo(personId: String?): PersonDisplayInfo {
        // Without a person id there is nothing to look up, so both lines will be hidden.
        if (personId.isNullOrEmpty()) return PersonDisplayInfo(employeeNo = null, departmentText = null)

        var resolvedEmployeeNo: String? = null
        var resolvedDepartment: String? = null
        // The sources depend on the connector. With QingzhouConnector, the employee number comes
        // only from the cached user, and the department comes from the cache, then the local
        // database. With any other connector, both come from the local database, and the employee
        // number then falls back to the argument.
        val connector = ConnectorManager.getActive()
        if (connector is QingzhouConnector) {
            // The cache is looked up by a numeric user id; a non-numeric personId skips the cache,
            // leaving only the database department for this connector.
            val uid = personId.toLongOrNull()
            if (uid != null) {
                val cacheManager = connector.getCacheManager()
                val user = cacheManager?.getUser(uid)
                if (user != null) {
                    val code = user.studentOrTeacherCode
                    // An empty code leaves the employee number null, and no later step fills it
                    // for this connector, so the line stays hidden.
                    if (code.isNotEmpty()) resolvedEmployeeNo = code
                    if (user.depts.isNotEmpty()) {
                        // Departments are joined in cache order; two departments named A and B
                        // give "A · B".
                        resolvedDepartment = user.depts.joinToString(" · ") { it.name }
                    }
                }
            }
        }

        // Fall back to the local DB
        val db = AppDatabase.getInstance(FaceTerminalApp.instance)
        // The local row is read even when the cache filled both values; below it only fills gaps.
        val person = db.personDao().getByPersonId(personId)
        person?.let { p ->
            if (connector !is QingzhouConnector && resolvedEmployeeNo.isNullOrEmpty() && !p.employeeNo.isNullOrEmpty()) {
                resolvedEmployeeNo = p.employeeNo
            }
            if (resolvedDepartment.isNullOrEmpty()) {
                val pdDao = db.personDepartmentDao()
                val deptDao = db.departmentDao()
                val deptIds = pdDao.getDepartmentIdsForPerson(p.id)
                if (deptIds.isNotEmpty()) {
                    // Ids whose department row is missing are dropped. If every row is missing,
                    // the result is an empty string, which setupSuccess hides the same as null.
                    resolvedDepartment = deptIds.mapNotNull { deptDao.getById(it)?.name }
                        .joinToString(" · ")
                }
            }
        }

        // Last resort: the number copied into the arguments by newInstance. Its stored "" default
        // is turned back into null here.
        if (connector !is QingzhouConnector && resolvedEmployeeNo.isNullOrEmpty()) {
            resolvedEmployeeNo = arguments?.getString(ARG_EMPLOYEE_ID)?.takeIf { it.isNotEmpty() }
        }

        return PersonDisplayInfo(
            employeeNo = resolvedEmployeeNo,
            departmentText = resolvedDepartment
        )
    }

    private fun setupResult(type: ResultType, uiConfig: ResultUiConfig?) {
        when (type) {
            // Used only if SUCCESS arrives without a config; it mirrors the defaults in
            // loadResultUiConfig but carries no employee number or department text.
            ResultType.SUCCESS -> setupSuccess(uiConfig ?: ResultUiConfig(true, true, true, false, null, null))
            ResultType.FAILURE -> setupFailure()
            ResultType.BLACKLIST -> setupBlacklist()
            ResultType.LIVENESS_FAIL -> setupLivenessFail()
            ResultType.DENIED -> setupDenied()
        }
    }

    /**
     * Uses the badge panel instead of the centered message panel.
     */
    private fun setupSuccess(uiConfig: ResultUiConfig) {
        binding.apply {
            layoutSuccess.visibility = View.VISIBLE
            layoutCenter.visibility = View.GONE

            // Paper badge style
            resultOverlay.setBackgroundColor(Color.parseColor("#E0000000")) // 88% black scrim
            resultOverlay.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_panel_card)

            // Name
            val name = arguments?.getString(ARG_NAME) ?: "---"
            // The name text is set even when showName hides the view.
            tvName.text = name

            // Photo visibility
            ivPhoto.visibility = if (uiConfig.showPhoto) View.VISIBLE else View.GONE
            // Name visibility
            tvName.visibility = if (uiConfig.showName) View.VISIBLE else View.GONE

            // Employee ID
            if (uiConfig.showEmployeeNo) {
                // The employee number and department lines each need both their flag and a
                // non-empty value; otherwise they are GONE.
                if (!uiConfig.employeeNo.isNullOrEmpty()) {
                    tvEmployeeId.visibility = View.VISIBLE
                    tvEmployeeId.text = uiConfig.employeeNo
                } else {
                    tvEmployeeId.visibility = View.GONE
                }
            } else {
                tvEmployeeId.visibility = View.GONE
            }

            // Department
            if (uiConfig.showDepartment) {
                if (!uiConfig.departmentText.isNullOrEmpty()) {
                    tvDepartment.visibility = View.VISIBLE
                    tvDepartment.text = uiConfig.departmentText
                } else {
                    tvDepartment.visibility = View.GONE
                }
            } else {
                tvDepartment.visibility = View.GONE
            }

            // Load photo
            if (uiConfig.showPhoto) {
                // The photo is only located and decoded when it will be visible.
                loadPhoto()
            }

            // Countdown bar color (cyan for success)
            countdownFill.background = ContextCompat.getDrawable(requireContext(), R.color.accent_cyan)

            // Update status text
            tvStatusBig.text = getString(R.string.result_verified)
            tvStatusBig.setTextColor(ContextCompat.getColor(requireContext(), R.color.accent_cyan))
        }
    }

    /**
     * This and the next three setup methods share one pattern. They hide the success panel, show
     * the center panel and pick icon, message and bar colors. The alarm indicator is visible only
     * for BLACKLIST.
     */
    private fun setupFailure() {
        binding.apply {
            layoutSuccess.visibility = View.GONE
            layoutCenter.visibility = View.VISIBLE
            alarmIndicator.visibility = View.GONE

            // Red cross icon
            ivCenterIcon.setImageResource(R.drawable.ic_fail_cross)

            // The unregistered message never includes the name argument.
            tvMainMsg.text = getString(R.string.result_unregistered)
            tvMainMsg.setTextColor(ContextCompat.getColor(requireContext(), R.color.accent_red))
            tvSubMsg.text = getString(R.string.result_unregistered_sub)

            // Red countdown bar
            countdownFill.background = ContextCompat.getDrawable(requireContext(), R.color.accent_red)
        }
    }

    private fun setupBlacklist() {
        binding.apply {
            layoutSuccess.visibility = View.GONE
            layoutCenter.visibility = View.VISIBLE
            alarmIndicator.visibility = View.VISIBLE

            // Warning icon
            ivCenterIcon.setImageResource(R.drawable.ic_warning_triangle)

            tvMainMsg.text = getString(R.string.result_blacklist)
            tvMainMsg.setTextColor(ContextCompat.getColor(requireContext(), R.color.accent_amber))
            val name = arguments?.getString(ARG_NAME)
            if (!name.isNullOrEmpty()) {
                // With a name, the sub line reads as the name, a spaced hyphen, then the blacklist
                // text; without one it is the blacklist text alone.
                tvSubMsg.text = "$name - ${getString(R.string.result_blacklist_sub)}"
            } else {
                tvSubMsg.text = getString(R.string.result_blacklist_sub)
            }

            // Red countdown bar
            countdownFill.background = ContextCompat.getDrawable(requireContext(), R.color.accent_red)

            // Start alarm animation
            startAlarmAnimation()
        }
    }

    private fun setupLivenessFail() {
        binding.apply {
            layoutSuccess.visibility = View.GONE
            layoutCenter.visibility = View.VISIBLE
            alarmIndicator.visibility = View.GONE

            // Warning icon
            ivCenterIcon.setImageResource(R.drawable.ic_warning_triangle)

            tvMainMsg.text = getString(R.string.result_liveness_fail)
            tvMainMsg.setTextColor(ContextCompat.getColor(requireContext(), R.color.accent_amber))
            val name = arguments?.getString(ARG_NAME)
            if (!name.isNullOrEmpty()) {
                tvSubMsg.text = "$name - ${getString(R.string.result_liveness_fail_sub)}"
            } else {
                tvSubMsg.text = getString(R.string.result_liveness_fail_sub)
            }

            // Amber countdown bar
            countdownFill.background = ContextCompat.getDrawable(requireContext(), R.color.accent_amber)
        }
    }

    private fun setupDenied() {
        binding.apply {
            layoutSuccess.visibility = View.GONE
            layoutCenter.visibility = View.VISIBLE
            alarmIndicator.visibility = View.GONE

            // Red access denied icon
            ivCenterIcon.setImageResource(R.drawable.ic_fail_cross)

            tvMainMsg.text = getString(R.string.result_denied)
            tvMainMsg.setTextColor(ContextCompat.getColor(requireContext(), R.color.accent_red))
            val name = arguments?.getString(ARG_NAME)
            if (!name.isNullOrEmpty()) {
                tvSubMsg.text = "$name - ${getString(R.string.result_denied_sub)}"
            } else {
                tvSubMsg.text = getString(R.string.result_denied_sub)
            }

            // Red countdown bar
            countdownFill.background = ContextCompat.getDrawable(requireContext(), R.color.accent_red)
        }
    }

    /**
     * Tries the path passed in the arguments, then the file photos/<personId>.jpg under the app's
     * files directory, and returns null if neither file exists. The existence checks run on the
     * calling thread, which is the main thread here.
     */
    private fun resolvePhotoPath(): String? {
        val photoPath = arguments?.getString(ARG_PHOTO_PATH)
        if (!photoPath.isNullOrEmpty() && File(photoPath).exists()) return photoPath

        val personId = arguments?.getString(ARG_PERSON_ID)
        if (!personId.isNullOrEmpty()) {
            val file = File(requireContext().filesDir, "photos/$personId.jpg")
            if (file.exists()) return file.absolutePath
        }
        return null
    }

    private fun loadPhoto() {
        // Clips the image to the outline of the view's background, so the photo takes the
        // background's shape.
        binding.ivPhoto.outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
        binding.ivPhoto.clipToOutline = true

        val path = resolvePhotoPath()
        if (path != null) {
            // Decode bitmap on a background thread
            Thread {
                try {
                    // decodeFile returns null for a file it cannot decode; that case and any
                    // thrown exception both show the fallback icon.
                    val bitmap = BitmapFactory.decodeFile(path)
                    if (bitmap != null) {
                        handler.post {
                            if (_binding != null) {
                                binding.ivPhoto.setImageBitmap(bitmap)
                            }
                        }
                        // Logged on the worker thread, possibly before the posted bitmap is set.
                        Log.d(TAG, "Photo loaded from path: $path")
                    } else {
                        handler.post {
                            if (_binding != null) {
                                binding.ivPhoto.setImageResource(R.drawable.ic_fail_cross)
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to decode photo: $path", e)
                    handler.post {
                        if (_binding != null) {
                            binding.ivPhoto.setImageResource(R.drawable.ic_fail_cross)
                        }
                    }
                }
            }.start()
        } else {
            // No photo available: show the fallback icon
            binding.ivPhoto.setImageResource(R.drawable.ic_fail_cross)
            Log.d(TAG, "No photo available, using fallback icon")
        }
    }

    /**
     * Animates the three alarm indicator dots with staggered alpha pulsing.
     * Each dot cycles through opacity 0 → 1 → 0 with 400ms stagger between dots.
     */
    private fun startAlarmAnimation() {
        // One cycle lasts 1200 ms, and the dots start at 0, 400 and 800 ms. Alpha is 0 for the
        // first 40% (480 ms), rises linearly to 1 by 50% (600 ms), holds until 90% (1080 ms) and
        // falls back to 0 at 100%. At fraction 0.45, alpha is (0.45 - 0.4) * 10 = 0.5.
        val dots = listOf(binding.alarmDot1, binding.alarmDot2, binding.alarmDot3)
        val duration = 1200L
        dots.forEachIndexed { index, dot ->
            val animator = ValueAnimator.ofFloat(0f, 1f).apply {
                this.duration = duration
                // startDelay applies only to the first start, so after that the three dots keep
                // their 400 ms offsets on every restart.
                repeatMode = ValueAnimator.RESTART
                repeatCount = ValueAnimator.INFINITE
                startDelay = (index * 400L)
                addUpdateListener { anim ->
                    val fraction = anim.animatedFraction
                    val alpha = when {
                        fraction < 0.4f -> 0f
                        fraction < 0.5f -> (fraction - 0.4f) * 10f
                        fraction < 0.9f -> 1f
                        else -> 1f - (fraction - 0.9f) * 10f
                    }
                    dot.alpha = alpha
                    // Scale jumps between 0.8 and 1.2 at alpha 0.5 rather than easing, so each dot
                    // pops as it fades in and out.
                    dot.scaleX = if (alpha > 0.5f) 1.2f else 0.8f
                    dot.scaleY = if (alpha > 0.5f) 1.2f else 0.8f
                }
            }
            animator.start()
            alarmAnimators.add(animator)
        }
    }

    private fun startCountdown() {
        // The value runs linearly from 1 to 0 and is used as the fill's share of the container
        // width.
        val animator = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = DISPLAY_DURATION_MS
            interpolator = LinearInterpolator()
            addUpdateListener { anim ->
                // The view may already be destroyed while the countdown is still running
                if (_binding == null) return@addUpdateListener
                // ofFloat produces Float values, so this cast matches the animator above.
                val fraction = anim.animatedValue as Float
                val layoutParams = binding.countdownFill.layoutParams
                // The value runs from 1 to 0, so the bar shrinks from the full container width to
                // empty. At 1500 ms of 3000 ms it is half the container width.
                layoutParams.width = (binding.countdownContainer.width * fraction).toInt()
                binding.countdownFill.layoutParams = layoutParams
            }
            // When the bar empties, the screen returns only if the host is MainActivity; under any
            // other host nothing happens.
            addListener(object : android.animation.Animator.AnimatorListener {
                override fun onAnimationStart(animation: android.animation.Animator) {}
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    (activity as? MainActivity)?.goBack()
                }
                override fun onAnimationCancel(animation: android.animation.Animator) {}
                override fun onAnimationRepeat(animation: android.animation.Animator) {}
            })
        }
        // Posting to the container queues the start behind the pending layout pass, so
        // countdownContainer.width is measured when updates begin; at width 0 every computed fill
        // width would be 0.
        binding.countdownContainer.post { animator.start() }
    }

    override fun onDestroyView() {
        // Drops queued posts from the worker threads; anything they post later is still stopped by
        // the _binding checks.
        handler.removeCallbacksAndMessages(null)
        // The alarm dots repeat forever; they stop with the view they animate.
        alarmAnimators.forEach { it.cancel() }
        alarmAnimators.clear()
        // Cleared before super so that later callbacks see null and skip their view work.
        _binding = null
        super.onDestroyView()
    }
}
