/*
 * Draws an in-app keyboard as rows of TextView keys inside a vertical LinearLayout, and writes
 * each key press into one target EditText through an InputConnection that the field creates.
 * show() records the target and layout type, builds the rows and stops the system soft input from
 * opening on focus. It then slides the panel in and, after the next layout pass, reports the
 * panel's height and scrolls the field into view. hide() slides the panel out and clears its state
 * only when the slide ends, so the isShowing flag decides which of two overlapping slides takes
 * effect. Shift state lives in isShifted and is copied onto the letter keys held in
 * letterKeyViews.
 */
package com.dravadex.terminal.ui.keyboard

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dravadex.terminal.R

class CustomKeyboardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Field that receives keystrokes. It is null while hidden or detached, and handleKeyPress
     * ignores presses then.
     */
    private var target: EditText? = null
    private var currentType: KeyboardType? = null
    /**
     * Reset to false on every show(), so each opening starts in lowercase.
     */
    private var isShifted = false
    /**
     * Set true before the show slide, and false at the start of hide() rather than when its slide
     * ends. onAnimationEnd reads it to tell whether a later show() took over.
     */
    private var isShowing = false
    /**
     * Letter key views keyed by their lowercase char. createKeyView fills it and every rebuild
     * clears it, so shift relabels only the keys currently on screen.
     */
    private val letterKeyViews = mutableMapOf<Char, TextView>()
    /**
     * The current slide, whether showing or hiding. Each new slide cancels this one before
     * replacing it.
     */
    private var slideAnimator: ValueAnimator? = null

    var visibilityListener: OnKeyboardVisibilityListener? = null
    var actionListener: OnActionListener? = null

    interface OnKeyboardVisibilityListener {
        fun onKeyboardShown(keyboardHeight: Int)
        fun onKeyboardHidden()
    }

    interface OnActionListener {
        fun onDone()
    }

    /**
     * When false, the DONE key only notifies actionListener and leaves the keyboard up.
     */
    var hideOnDone: Boolean = true

    init {
        orientation = VERTICAL
        background = androidx.core.content.ContextCompat.getDrawable(context, R.color.bg_panel)
        setPadding(dp(8), dp(6), dp(8), dp(8))
        // Hidden until show() is called.
        visibility = GONE
    }

    fun show(target: EditText, type: KeyboardType) {
        // A repeated call for the same field and type while the keyboard is up does nothing, so
        // the layout is not rebuilt and shift state survives.
        if (this.target == target && currentType == type && isShowing) return
        this.target = target
        currentType = type
        isShifted = false
        // Keeps the system input method from opening when the field gains focus.
        target.showSoftInputOnFocus = false
        buildLayout(type)
        visibility = VISIBLE
        isShowing = true
        // Height can still be zero here if the view was GONE, in which case animateSlide falls
        // back to 220 dp.
        animateSlide(showing = true)
        // One-shot listener that waits for the layout pass after the panel becomes visible, so the
        // real height is known. It reports that height and scrolls the field above it, then
        // removes itself. A zero height skips both steps, but the listener is still removed.
        addOnLayoutChangeListener(object : OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                val kbHeight = bottom - top
                if (kbHeight > 0) {
                    visibilityListener?.onKeyboardShown(kbHeight)
                    target?.let { scrollToVisible(it, kbHeight) }
                }
                removeOnLayoutChangeListener(this)
            }
        })
    }

    fun hide() {
        // A second call while already hiding returns here, so only one hide slide runs.
        if (!isShowing) return
        isShowing = false
        target?.clearFocus()
        slideAnimator?.cancel()
        // Slides from the current translationY, which may be partway through an interrupted show
        // slide, down by the panel's full height.
        val animator = ValueAnimator.ofFloat(translationY, height.toFloat())
        animator.duration = 150
        animator.addUpdateListener { anim ->
            translationY = anim.animatedValue as Float
            // Fades only to 70% opacity; at the end of the slide the panel becomes GONE instead.
            alpha = 1f - (anim.animatedFraction * 0.3f)
        }
        animator.addListener(object : android.animation.Animator.AnimatorListener {
            override fun onAnimationStart(a: android.animation.Animator) {}
            // Translation and alpha are reset so the next show starts clean. Target and type stay
            // set until the slide ends. A show() that cancels the slide keeps the keyboard up.
            override fun onAnimationEnd(a: android.animation.Animator) {
                if (isShowing) return
                visibility = GONE
                alpha = 1f
                translationY = 0f
                target = null
                currentType = null
                visibilityListener?.onKeyboardHidden()
            }
            override fun onAnimationCancel(a: android.animation.Animator) {}
            override fun onAnimationRepeat(a: android.animation.Animator) {}
        })
        animator.start()
        slideAnimator = animator
    }

    fun isShowing(): Boolean = isShowing

    private fun buildLayout(type: KeyboardType) {
        // Old rows and their letter map are dropped, so shift acts only on the new keys.
        removeAllViews()
        letterKeyViews.clear()
        when (type) {
            KeyboardType.IP_ADDRESS -> buildIpLayout()
            KeyboardType.ALPHANUMERIC -> buildAlphanumericLayout()
        }
    }

    /**
     * Three rows of digits with backspace and dot, then a DONE key alone in its row that takes the
     * full row width through its weight.
     */
    private fun buildIpLayout() {
        addKeyRow(
            KeyDef("1", KeyAction.CHAR, '1'),
            KeyDef("2", KeyAction.CHAR, '2'),
            KeyDef("3", KeyAction.CHAR, '3'),
            KeyDef("⌫", KeyAction.BACKSPACE)
        )
        addKeyRow(
            KeyDef("4", KeyAction.CHAR, '4'),
            KeyDef("5", KeyAction.CHAR, '5'),
            KeyDef("6", KeyAction.CHAR, '6'),
            KeyDef(".", KeyAction.CHAR, '.')
        )
        addKeyRow(
            KeyDef("7", KeyAction.CHAR, '7'),
            KeyDef("8", KeyAction.CHAR, '8'),
            KeyDef("9", KeyAction.CHAR, '9'),
            KeyDef("0", KeyAction.CHAR, '0')
        )
        addKeyRow(KeyDef("完成", KeyAction.DONE))
    }

    /**
     * Five rows: digits, three letter rows with '-' and '.' filling the last slots, shift and
     * backspace at the ends of the fourth row, and SPACE and DONE sharing the bottom row.
     */
    private fun buildAlphanumericLayout() {
        addKeyRow(
            KeyDef("1", KeyAction.CHAR, '1'),
            KeyDef("2", KeyAction.CHAR, '2'),
            KeyDef("3", KeyAction.CHAR, '3'),
            KeyDef("4", KeyAction.CHAR, '4'),
            KeyDef("5", KeyAction.CHAR, '5'),
            KeyDef("6", KeyAction.CHAR, '6'),
            KeyDef("7", KeyAction.CHAR, '7'),
            KeyDef("8", KeyAction.CHAR, '8'),
            KeyDef("9", KeyAction.CHAR, '9'),
            KeyDef("0", KeyAction.CHAR, '0')
        )
        addKeyRow(
            KeyDef("q", KeyAction.CHAR, 'q'),
            KeyDef("w", KeyAction.CHAR, 'w'),
            KeyDef("e", KeyAction.CHAR, 'e'),
            KeyDef("r", KeyAction.CHAR, 'r'),
            KeyDef("t", KeyAction.CHAR, 't'),
            KeyDef("y", KeyAction.CHAR, 'y'),
            KeyDef("u", KeyAction.CHAR, 'u'),
            KeyDef("i", KeyAction.CHAR, 'i'),
            KeyDef("o", KeyAction.CHAR, 'o'),
            KeyDef("p", KeyAction.CHAR, 'p')
        )
        addKeyRow(
            KeyDef("a", KeyAction.CHAR, 'a'),
            KeyDef("s", KeyAction.CHAR, 's'),
            KeyDef("d", KeyAction.CHAR, 'd'),
            KeyDef("f", KeyAction.CHAR, 'f'),
            KeyDef("g", KeyAction.CHAR, 'g'),
            KeyDef("h", KeyAction.CHAR, 'h'),
            KeyDef("j", KeyAction.CHAR, 'j'),
            KeyDef("k", KeyAction.CHAR, 'k'),
            KeyDef("l", KeyAction.CHAR, 'l'),
            KeyDef("-", KeyAction.CHAR, '-')
        )
        addKeyRow(
            KeyDef("⇧", KeyAction.SHIFT),
            KeyDef("z", KeyAction.CHAR, 'z'),
            KeyDef("x", KeyAction.CHAR, 'x'),
            KeyDef("c", KeyAction.CHAR, 'c'),
            KeyDef("v", KeyAction.CHAR, 'v'),
            KeyDef("b", KeyAction.CHAR, 'b'),
            KeyDef("n", KeyAction.CHAR, 'n'),
            KeyDef("m", KeyAction.CHAR, 'm'),
            KeyDef(".", KeyAction.CHAR, '.'),
            KeyDef("⌫", KeyAction.BACKSPACE)
        )
        addKeyRow(
            KeyDef("空格", KeyAction.SPACE),
            KeyDef("完成", KeyAction.DONE)
        )
    }

    /**
     * Each key gets width 0 and weight 1, so the keys in a row share its width equally. Ten keys
     * take a tenth each, and SPACE and DONE take half each.
     */
    private fun addKeyRow(vararg keys: KeyDef) {
        val row = LinearLayout(context)
        row.orientation = HORIZONTAL
        row.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            // childCount counts the keyboard's rows added so far, so only the first row has no top
            // gap.
            topMargin = if (childCount == 0) 0 else dp(4)
        }
        for (key in keys) {
            val v = createKeyView(key)
            row.addView(v, LayoutParams(0, dp(48), 1f).apply {
                setMargins(dp(3), 0, dp(3), 0)
            })
        }
        addView(row)
    }

    private fun createKeyView(key: KeyDef): TextView {
        val tv = TextView(context).apply {
            // The SPACE key shows no text, only its background.
            text = if (key.action == KeyAction.SPACE) "" else key.label
            gravity = Gravity.CENTER
            // Backspace, DONE and shift get the accent color and the function-key background.
            // SPACE uses normal key styling but is made bold below.
            val isFnKey = key.action == KeyAction.BACKSPACE ||
                key.action == KeyAction.DONE ||
                key.action == KeyAction.SHIFT
            setTextColor(ContextCompat.getColor(context,
                if (isFnKey) R.color.accent_cyan else R.color.text_primary))
            background = ContextCompat.getDrawable(context,
                if (isFnKey) R.drawable.bg_keyboard_fn_key else R.drawable.bg_keyboard_key)
            if (key.action == KeyAction.SPACE || key.action == KeyAction.DONE || key.action == KeyAction.BACKSPACE) {
                setTypeface(null, android.graphics.Typeface.BOLD)
            }
            // SPACE and DONE use 14 sp text; every other key, including backspace and shift, uses
            // 18 sp.
            textSize = if (key.action == KeyAction.SPACE || key.action == KeyAction.DONE) 14f else 18f
            setOnClickListener { handleKeyPress(key) }
        }
        // Only letters are tracked, so shift never changes digits, '-' or '.'.
        if (key.action == KeyAction.CHAR && key.char != null && key.char.isLetter()) {
            letterKeyViews[key.char] = tv
        }
        return tv
    }

    private fun handleKeyPress(key: KeyDef) {
        val t = target ?: return
        // A new InputConnection is created from the field on every press. If it is null, the edits
        // below do nothing.
        val ic = t.onCreateInputConnection(EditorInfo())

        when (key.action) {
            KeyAction.CHAR -> {
                val ch = when {
                    key.char == null -> null
                    // Shift changes only letters, and it stays on after a letter is typed until
                    // shift is pressed again.
                    key.char.isLetter() && isShifted -> key.char.uppercaseChar()
                    else -> key.char
                }
                // A cursor position of 1 puts the cursor just after the committed text.
                ch?.let { ic?.commitText(it.toString(), 1) }
            }
            KeyAction.BACKSPACE -> {
                // The two ends are put in order, because selectionStart can be after selectionEnd.
                val start = t.selectionStart.coerceAtMost(t.selectionEnd)
                val end = t.selectionStart.coerceAtLeast(t.selectionEnd)
                if (start != end) {
                    // With a selection, committing empty text replaces the whole selection.
                    ic?.commitText("", 1)
                } else {
                    // With no selection, this deletes one char before the cursor; at the start of
                    // the text nothing is removed.
                    ic?.deleteSurroundingText(1, 0)
                }
            }
            KeyAction.SPACE -> ic?.commitText(" ", 1)
            KeyAction.SHIFT -> {
                isShifted = !isShifted
                updateShiftState()
            }
            KeyAction.DONE -> {
                // The listener runs before hide(), while target is still set.
                actionListener?.onDone()
                if (hideOnDone) hide()
            }
        }
    }

    private fun updateShiftState() {
        for ((letter, view) in letterKeyViews) {
            // Each label is cased from the stored lowercase char, not from the key's current text.
            view.text = if (isShifted) letter.toString().uppercase() else letter.toString().lowercase()
        }
    }

    private fun animateSlide(showing: Boolean) {
        // Stops any running slide first. The showing=false case does nothing else, because hide()
        // builds its own slide.
        slideAnimator?.cancel()
        if (showing) {
            // Before the first layout the height is 0, so the slide starts 220 dp below; at
            // density 2.5 that is 550 px.
            val targetHeight = height.toFloat().takeIf { it > 0f } ?: dp(220).toFloat()
            translationY = targetHeight
            alpha = 0f
            val animator = ValueAnimator.ofFloat(targetHeight, 0f)
            animator.duration = 200
            animator.addUpdateListener { anim ->
                translationY = anim.animatedValue as Float
                // Alpha follows the animated fraction, fading from 0 to 1 along with the slide.
                alpha = anim.animatedFraction
            }
            animator.start()
            slideAnimator = animator
        }
    }

    private fun scrollToVisible(editText: EditText, keyboardHeight: Int) {
        // Runs 100 ms later through the field's message queue, after the layout callback has
        // returned.
        editText.postDelayed({
            // Nearest ScrollView ancestor of the field, if any
            var parent = editText.parent
            var scrollView: ScrollView? = null
            // The walk stops at the first parent that is not a View, which is the view root.
            while (parent != null && parent is View) {
                if (parent is ScrollView) {
                    scrollView = parent
                    break
                }
                parent = parent.parent
            }
            if (scrollView != null) {
                val rect = Rect()
                editText.getDrawingRect(rect)
                scrollView.offsetDescendantRectToMyCoords(editText, rect)
                // The rect is in content coordinates, so the bound adds the scroll offset. Example:
                // scrollY 0, height 1000, keyboard 400 and top 100 give 700. A field bottom at 750
                // scrolls by 50 plus the 16 dp padding.
                val visibleBottom = scrollView.scrollY + scrollView.height - keyboardHeight + scrollView.top
                val padding = dp(16)
                if (rect.bottom > visibleBottom) {
                    val scrollAmount = rect.bottom - visibleBottom + padding
                    scrollView.smoothScrollBy(0, scrollAmount)
                }
                // If the field's top is above the scrolled position, the amount is negative and
                // the view scrolls up by the gap plus the padding.
                if (rect.top < scrollView.scrollY) {
                    scrollView.smoothScrollBy(0, rect.top - scrollView.scrollY - padding)
                }
            }
        }, 100)
    }

    private fun dp(value: Int): Int {
        // The result is truncated: 8 dp at density 1.5 gives 12, and 3 dp at 1.5 gives 4 (4.5
        // truncated).
        return (value * context.resources.displayMetrics.density).toInt()
    }

    override fun onDetachedFromWindow() {
        // Stops any slide and drops the field reference once the view leaves the window.
        slideAnimator?.cancel()
        target = null
        super.onDetachedFromWindow()
    }

    /**
     * Decides how handleKeyPress treats a key and how createKeyView styles it.
     */
    enum class KeyAction { CHAR, BACKSPACE, DONE, SHIFT, SPACE }

    /**
     * char is set only for CHAR keys; label is the text the key shows.
     */
    private data class KeyDef(
        val label: String,
        val action: KeyAction,
        val char: Char? = null
    )
}
