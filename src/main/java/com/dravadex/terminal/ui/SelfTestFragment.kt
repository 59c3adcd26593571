/*
 * Runs two checks one after another, text-to-speech and the face SDK activation file, and shows a
 * state for each row and a summary at the end. The start button calls startTest, which sets every
 * row to waiting and calls runNextTest(0). Each test method records item.result, colors its row,
 * updates the percentage and posts runNextTest(index + 1) on the main-thread handler 400 ms later.
 * When the index passes the end of the list, finishTest builds the summary. resetTest and
 * onDestroyView clear the handler, which stops any chain still in progress.
 */
package com.dravadex.terminal.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.arcsoft.face.ActiveFileInfo
import com.arcsoft.face.FaceEngine
import com.dravadex.terminal.FaceTerminalApp
import com.dravadex.terminal.MainActivity
import com.dravadex.terminal.R
import com.dravadex.terminal.databinding.FragmentSelfTestBinding
import com.dravadex.terminal.databinding.ItemTestBinding

/**
 * 自检测试界面 Fragment
 * TTS 语音、虹软激活 两项检测
 */
class SelfTestFragment : Fragment() {

    companion object {
        private const val TAG = "SelfTest"
    }

    private var _binding: FragmentSelfTestBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it after _binding is cleared
     * throws a NullPointerException.
     */
    private val binding get() = _binding!!

    /**
     * One checklist row: result is null when the row has not run or was reset, true when it passed
     * and false when it failed.
     */
    private data class TestItem(
        val id: String,
        val name: String,
        val binding: ItemTestBinding,
        var result: Boolean? = null
    )

    /**
     * The list order is the order runNextTest walks, and each item's id picks which test method it
     * runs.
     */
    private lateinit var testItems: List<TestItem>
    /**
     * Bound to the main looper, so delayed steps run on the UI thread and can touch views; it is
     * also the only place pending steps are queued and cancelled.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set in startTest and cleared in finishTest and resetTest; while it is true, start clicks are
     * ignored.
     */
    private var isRunning = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSelfTestBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupBackButton()
        initializeTestItems()
        setupButtons()
    }

    private fun setupBackButton() {
        binding.btnBack.setOnClickListener {
            (activity as? MainActivity)?.goBack()
        }
    }

    /**
     * Must run before setupButtons, because both startTest and resetTest read testItems.
     */
    private fun initializeTestItems() {
        testItems = listOf(
            TestItem("tts", getString(R.string.selftest_tts), binding.testTts),
            TestItem("arcsoft", getString(R.string.selftest_arcsoft), binding.testArcsoft)
        )

        testItems.forEach { it.binding.tvItemName.text = it.name }
    }

    private fun setupButtons() {
        binding.btnStartTest.setOnClickListener {
            if (!isRunning) {
                startTest()
            }
        }

        binding.btnReset.setOnClickListener {
            resetTest()
        }
    }

    private fun startTest() {
        isRunning = true

        binding.testSpinner.visibility = View.VISIBLE
        binding.tvCurrentItem.text = getString(R.string.selftest_preparing)
        binding.testSummary.visibility = View.GONE
        binding.btnStartTest.isEnabled = false

        // Results from a previous run are cleared here so finishTest only counts failures from
        // this run.
        testItems.forEach { item ->
            item.result = null
            setItemState(item, ItemState.WAITING)
        }

        runNextTest(0)
    }

    private fun runNextTest(index: Int) {
        if (index >= testItems.size) {
            finishTest()
            return
        }

        val item = testItems[index]
        // Shows progress before the item runs, using integer division; with two items, index 0
        // shows 0% and index 1 shows 50%.
        binding.tvProgressPct.text = "${index * 100 / testItems.size}%"
        binding.tvCurrentItem.text = getString(R.string.selftest_testing_item, item.name)
        setItemState(item, ItemState.RUNNING)

        // Each branch must post the next step itself, because runNextTest never advances the index
        // on its own.
        when (item.id) {
            "tts" -> runTtsTest(item, index)
            "arcsoft" -> runArcsoftTest(item, index)
        }
    }

    private fun runTtsTest(item: TestItem, index: Int) {
        try {
            val ttsManager = FaceTerminalApp.instance.ttsManager
            // A TTS manager that is not ready counts as a failure without trying to speak.
            if (!ttsManager.isReady()) {
                Log.w(TAG, "TTS not ready")
                item.result = false
                setItemState(item, ItemState.FAILED)
            } else {
                val speakResult = ttsManager.speakTest("自检测试语音")
                // The boolean from speakTest is taken directly as the pass or fail result.
                item.result = speakResult
                setItemState(item, if (speakResult) ItemState.PASSED else ItemState.FAILED)
                if (!speakResult) Log.w(TAG, "TTS speakTest returned false")
            }
        } catch (e: Exception) {
            Log.e(TAG, "TTS test error", e)
            item.result = false
            setItemState(item, ItemState.FAILED)
        }
        // Progress after the item finishes; index 1 of 2 gives (1 + 1) * 100 / 2 = 100%.
        binding.tvProgressPct.text = "${(index + 1) * 100 / testItems.size}%"
        // Waits 400 ms before the next item; resetTest and onDestroyView remove this posted lambda
        // if it has not run yet.
        handler.postDelayed({ runNextTest(index + 1) }, 400)
    }

    private fun runArcsoftTest(item: TestItem, index: Int) {
        try {
            // requireContext throws when the fragment is detached; the catch below turns that into
            // a failed item.
            val context = requireContext()
            val activeFileInfo = ActiveFileInfo()
            // 只读取 SDK 激活文件信息，不执行激活
            val ret = FaceEngine.getActiveFileInfo(context, activeFileInfo)
            // Only a return code of 0 counts as a pass, and any other code is logged.
            val passed = ret == 0
            item.result = passed
            setItemState(item, if (passed) ItemState.PASSED else ItemState.FAILED)
            if (!passed) Log.w(TAG, "ArcSoft activation check failed: code=$ret")
        } catch (e: Exception) {
            Log.e(TAG, "ArcSoft activation test error", e)
            item.result = false
            setItemState(item, ItemState.FAILED)
        }
        binding.tvProgressPct.text = "${(index + 1) * 100 / testItems.size}%"
        handler.postDelayed({ runNextTest(index + 1) }, 400)
    }

    /**
     * Sets the row background, dot drawable, status text and text color for the state; RUNNING and
     * PASSED share the cyan text color and differ only in drawables and text.
     */
    private fun setItemState(item: TestItem, state: ItemState) {
        val b = item.binding
        when (state) {
            ItemState.WAITING -> {
                b.root.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_test_item_waiting)
                b.statusDot.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_test_dot_waiting)
                b.tvItemStatus.text = getString(R.string.selftest_waiting)
                b.tvItemStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_muted))
            }
            ItemState.RUNNING -> {
                b.root.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_test_item_running)
                b.statusDot.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_test_dot_running)
                b.tvItemStatus.text = getString(R.string.selftest_testing)
                b.tvItemStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.accent_cyan))
            }
            ItemState.PASSED -> {
                b.root.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_test_item_passed)
                b.statusDot.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_test_dot_pass)
                b.tvItemStatus.text = getString(R.string.selftest_pass)
                b.tvItemStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.accent_cyan))
            }
            ItemState.FAILED -> {
                b.root.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_test_item_failed)
                b.statusDot.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_test_dot_fail)
                b.tvItemStatus.text = getString(R.string.selftest_fail)
                b.tvItemStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.accent_red))
            }
        }
    }

    private fun finishTest() {
        binding.testSpinner.visibility = View.GONE
        binding.tvCurrentItem.text = getString(R.string.selftest_done)
        binding.btnStartTest.isEnabled = true
        isRunning = false

        // Only an explicit false counts as a failure, so rows with a null result are left out.
        val failedItems = testItems.filter { it.result == false }

        binding.testSummary.visibility = View.VISIBLE
        if (failedItems.isEmpty()) {
            binding.testSummary.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_test_summary_pass)
            binding.tvSummaryTitle.text = getString(R.string.selftest_all_pass)
            binding.tvSummaryTitle.setTextColor(ContextCompat.getColor(requireContext(), R.color.accent_cyan))
            binding.tvSummaryDetail.text = getString(R.string.selftest_all_pass_detail)
        } else {
            binding.testSummary.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_test_summary_fail)
            // With one failed item, the title is formatted with the count 1, and the detail line
            // lists failed names joined by 、.
            binding.tvSummaryTitle.text = getString(R.string.selftest_has_fail, failedItems.size)
            binding.tvSummaryTitle.setTextColor(ContextCompat.getColor(requireContext(), R.color.accent_red))
            binding.tvSummaryDetail.text = failedItems.joinToString("、") { it.name } + " 检测未通过"
        }
    }

    /**
     * Tests run synchronously on the main thread, so by the time this runs, any in-progress item
     * has finished and only the posted next step is left to cancel.
     */
    private fun resetTest() {
        isRunning = false
        handler.removeCallbacksAndMessages(null)

        binding.testSpinner.visibility = View.GONE
        binding.tvCurrentItem.text = getString(R.string.selftest_preparing)
        binding.testSummary.visibility = View.GONE
        binding.btnStartTest.isEnabled = true

        testItems.forEach { item ->
            item.result = null
            setItemState(item, ItemState.WAITING)
        }
    }

    /**
     * Pending callbacks are removed before _binding is nulled, so a queued runNextTest cannot run
     * against a destroyed view.
     */
    override fun onDestroyView() {
        handler.removeCallbacksAndMessages(null)
        _binding = null
        super.onDestroyView()
    }

    private enum class ItemState { WAITING, RUNNING, PASSED, FAILED }
}
