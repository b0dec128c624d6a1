/*
 * Shows speech captions in a floating overlay window, two lines tall, and lets the user pick words
 * from them. addUtterance stores final and pending words, updateText picks the trailing words that
 * fit two lines, and applyHighlight colors the pending words and the current selection. Touches on
 * the caption select words and report them through onWord. Touches on the frame, the handle or the
 * status text drag the window vertically and store its offset separately per orientation.
 * setFocused, setKeyboardHeight, setAnchorX and onConfigChanged lift or clip the bubble around a
 * keyboard, and window changes only take effect after show has attached it.
 */
package app.caption

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * onWord receives the selected words with non-letter, non-digit characters trimmed from both ends,
 * plus the sentence holding the first selected word; onClose fires when the close view is clicked.
 */
class CaptionBubble(
    private val context: Context,
    private val onWord: (word: String, sentence: String) -> Unit,
    private val onClose: () -> Unit,
) {
    private val windowManager = context.getSystemService(WindowManager::class.java)
    private val density = context.resources.displayMetrics.density
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the bubble's vertical offset under KEY_POSITION_Y or KEY_POSITION_Y_LANDSCAPE.
     */
    private val prefs = context.getSharedPreferences("viwa_bubble", Context.MODE_PRIVATE)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    /**
     * The line spacing multiplier of 1.15 is repeated in the StaticLayout built by updateText; if
     * the two differ, the two-line fit test measures different text than is drawn.
     */
    private val captionView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        setTextColor(Color.WHITE)
        typeface = Typeface.DEFAULT_BOLD
        setLineSpacing(0f, 1.15f)
        minLines = 2
        maxLines = 2
        textDirection = View.TEXT_DIRECTION_LTR
        gravity = Gravity.START
        setShadowLayer(4f, 0f, 1f, Color.BLACK)
    }

    /**
     * Shown only while there are no words at all; updateText hides it once any word arrives.
     */
    private val statusView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        setTextColor(STATUS_COLOR)
        text = "● در حال گوش دادن…"
    }

    /**
     * Sits inside the frame's 34dp end padding through a negative right margin, so it never
     * overlaps the caption text.
     */
    private val closeView = TextView(context).apply {
        text = ""
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        setTextColor(STATUS_COLOR)
        gravity = Gravity.CENTER
        contentDescription = "خاموش کردن زیرنویس"
        setOnClickListener { onClose() }
    }

    // Drag handle: a small pill centered in its row.
    private val handleLayout = FrameLayout(context).apply {
        contentDescription = "جابه\u200cجا کردن زیرنویس"
        addView(
            View(context).apply {
                background = GradientDrawable().apply {
                    cornerRadius = 2f * density
                    setColor(Color.parseColor(""))
                }
            },
            FrameLayout.LayoutParams(
                (40 * density).roundToInt(),
                (4 * density).roundToInt(),
                Gravity.CENTER,
            ),
        )
    }

    private val rootLayout = FrameLayout(context).apply {
        layoutDirection = View.LAYOUT_DIRECTION_LTR
        background = GradientDrawable().apply {
            cornerRadius = 16f * density
            setColor(Color.parseColor(""))
            setStroke((1 * density).roundToInt(), Color.parseColor(""))
        }
        setPadding(
            (12 * density).roundToInt(),
            (2 * density).roundToInt(),
            (34 * density).roundToInt(),
            (10 * density).roundToInt(),
        )
        // Because the layout direction is fixed to LTR, "end" here is the right side, and the 22dp
        // negative end margin stretches the handle row to 12dp from the right edge, so the pill
        // centers over the text and close column together.
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(
                    handleLayout,
                    // The handle row reaches into the end padding.
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (18 * density).roundToInt(),
                    ).apply { marginEnd = -(22 * density).roundToInt() },
                )
                addView(statusView)
                addView(captionView)
            },
        )
        // With Gravity.RIGHT, 34dp padding and a -30dp right margin, the button's right edge lands
        // 4dp inside the frame, and its 28dp width fills the space from 32dp to 4dp from the
        // right.
        addView(
            closeView,
            FrameLayout.LayoutParams(
                (28 * density).roundToInt(),
                (28 * density).roundToInt(),
                Gravity.TOP or Gravity.RIGHT,
            ).apply {
                topMargin = (4 * density).roundToInt()
                rightMargin = -(30 * density).roundToInt()
            },
        )
        // Let the handle and the close button draw past the padding.
        clipToPadding = false
    }

    /**
     * The width here is replaced by loadPosition. NOT_FOCUSABLE leaves key input to other windows,
     * and the BOTTOM gravity makes y a distance up from the bottom edge.
     */
    private val layoutParams = WindowManager.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT,
    ).apply {
        gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        x = 0
        // Ignore insets and allow the window into the display cutout area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            fitInsetsTypes = 0
            layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
    }

    /**
     * True only after windowManager.addView succeeded; updateLayout does nothing while it is
     * false.
     */
    private var attached = false
    private var hidden = false
    private var focused = false
    private var keyboardHeight = 0
    /**
     * Resting y captured before a keyboard lift; liftForKeyboard never places the bubble below it.
     */
    private var savedY = 0

    // Screen x at which the caption is clipped in landscape while focused; null for none.
    private var anchorX: Int? = null

    /**
     * Reused buffer for getLocationOnScreen in updateClipBounds.
     */
    private val location = IntArray(2)

    // Final words spoken so far, with the word index at which each sentence
    // starts; pendingWords holds the words not yet final. firstWordIndex is
    // the first word shown in the caption.
    private val spokenWords = ArrayList<String>()
    private val sentenceStarts = ArrayList<Int>()
    private var pendingWords = emptyList<String>()
    private var firstWordIndex = 0

    private var visibleWords = emptyList<String>()
    /**
     * Character range of each visible word in visibleText, with words joined by single spaces, so
     * ["hi", "there"] gives 0..1 and 3..7.
     */
    private var wordRanges = emptyList<IntRange>()
    /**
     * Index in allWords() of visibleWords[0], used to map a visible selection back to a sentence.
     */
    private var visibleStart = 0
    private var visibleText = ""
    private var selection: IntRange? = null // visible-word indices
    private var touchActive = false
    /**
     * Visible index where a caption touch started, or -1 when the down event hit no selectable
     * word.
     */
    private var captionDragStart = -1

    // Drag-to-move state for the bubble.
    private var dragRawY = 0f
    private var dragStartY = 0
    private var dragMoved = false

    /**
     * loadPosition sets the width and y before show adds the window, so the first frame already
     * uses the stored offset.
     */
    init {
        captionView.setOnTouchListener { _, event -> onCaptionTouch(event) }

        // Dragging the bubble, the handle or the status text moves it
        // vertically; movement within the touch slop is ignored.
        val dragListener = View.OnTouchListener { _, event -> onDragTouch(event) }
        rootLayout.setOnTouchListener(dragListener)
        handleLayout.setOnTouchListener(dragListener)
        statusView.setOnTouchListener(dragListener)

        loadPosition()
    }

    // Cap visible lines by width instead of scrolling: drop leading words
    // until the rest fits the two-line window.
    private fun updateText() {
        // Each update restores full opacity and, unless focused, schedules a dim after 5 seconds
        // without updates.
        handler.removeCallbacks(dimRunnable)
        rootLayout.animate().alpha(1f).setDuration(120).start()
        if (!focused) {
            handler.postDelayed(dimRunnable, 5000)
        }
        // While a touch or focus is active, the words and ranges stay frozen so the selected
        // indices keep pointing at the same words; resetTouchState calls this again to catch up.
        if (touchActive) return // keep the window stable while selecting

        val all = allWords()
        statusView.visibility = if (all.isEmpty()) View.VISIBLE else View.GONE

        // Clamped to the last word because pending words can shrink between partial results; an
        // empty list gives 0.
        firstWordIndex = firstWordIndex.coerceIn(0, maxOf(0, all.size - 1))
        var window = all.subList(firstWordIndex.coerceAtMost(all.size), all.size)
        // Before the first layout the width is 0, so the fit test is skipped and every word from
        // firstWordIndex is shown.
        val availableWidth = captionView.width - captionView.paddingLeft - captionView.paddingRight
        if (availableWidth > 0 && window.isNotEmpty()) {
            val text = window.joinToString(" ")
            val layout = StaticLayout.Builder.obtain(text, 0, text.length, captionView.paint, availableWidth)
                .setLineSpacing(0f, 1.15f)
                .setIncludePad(captionView.includeFontPadding)
                .build()
            // If the text needs, say, 4 lines, getLineStart(2) is the character where the third
            // line begins; counting the words before it, for example 8, and adding them to
            // firstWordIndex keeps only the last two lines. The start index only moves forward, so
            // the caption never scrolls back.
            if (layout.lineCount > 2) {
                val skipChars = layout.getLineStart(layout.lineCount - 2)
                // The cut usually falls just after a space, and the empty token this leaves is not
                // counted.
                val droppedWords = text.substring(0, skipChars).split(" ").count { it.isNotEmpty() }
                firstWordIndex += droppedWords
                window = all.subList(firstWordIndex, all.size)
            }
        }

        visibleStart = firstWordIndex
        visibleWords = window
        var cursor = 0
        wordRanges = window.map { word ->
            val range = cursor until cursor + word.length
            cursor += word.length + 1
            range
        }
        visibleText = window.joinToString(" ")
        applyHighlight()
    }

    private fun applyHighlight() {
        val spannable = SpannableStringBuilder(visibleText)
        // The visible index of the first non-final word; with 12 final words and visibleStart 8,
        // preview coloring runs from visible word 4 to the end of the text.
        val pendingStart = spokenWords.size - visibleStart
        if (pendingStart >= 0 && pendingWords.isNotEmpty() && pendingStart < wordRanges.size) {
            spannable.setSpan(
                ForegroundColorSpan(PREVIEW_COLOR),
                wordRanges[pendingStart].first,
                visibleText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        // Both spans cover the first selected word's start through the last selected word's end; a
        // selection that outruns the current ranges is not drawn.
        selection?.let { sel ->
            if (sel.last < wordRanges.size) {
                val start = wordRanges[sel.first].first
                val end = wordRanges[sel.last].last + 1
                spannable.setSpan(
                    BackgroundColorSpan(SELECTION_BG),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                spannable.setSpan(
                    ForegroundColorSpan(SELECTION_FG),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
        }
        captionView.text = spannable
    }

    /**
     * A final utterance is appended as a new sentence and clears the pending words. A non-final
     * one replaces the pending words entirely, so partials "hello wor" then "hello world" leave
     * pending [hello, world].
     */
    fun addUtterance(utterance: String, final: Boolean) {
        val words = utterance.split(" ").filter { it.isNotEmpty() }
        if (final) {
            sentenceStarts.add(spokenWords.size)
            spokenWords.addAll(words)
            pendingWords = emptyList()
            trimHistory()
        } else {
            pendingWords = words
        }
        updateText()
    }

    // Once more than MAX_VISIBLE_WORDS words are kept, drop whole sentences
    // from the front, never past the first shown word.
    private fun trimHistory() {
        // With 75 words the excess is 15. With sentence starts [0, 10, 18, 40] and firstWordIndex
        // 30, the cut is 18, the first start between 15 and 30. This leaves 57 words, starts [0,
        // 22] and firstWordIndex 12. If no start qualifies, nothing is trimmed until a later call.
        val excess = spokenWords.size - MAX_VISIBLE_WORDS
        if (excess <= 0) return
        val cut = sentenceStarts.firstOrNull { it >= excess && it <= firstWordIndex } ?: return
        repeat(cut) { spokenWords.removeAt(0) }
        for (i in sentenceStarts.indices) sentenceStarts[i] = sentenceStarts[i] - cut
        sentenceStarts.removeAll { it < 0 }
        firstWordIndex -= cut
        // A selection held meanwhile keeps its words; their absolute index moved with the cut.
        visibleStart -= cut
    }

    /**
     * Indices into this list count final words first and pending words after them, the numbering
     * used by firstWordIndex and visibleStart.
     */
    private fun allWords(): List<String> = spokenWords + pendingWords

    /**
     * Returning true consumes every caption event, so the frame's drag listener never sees touches
     * that start on the caption.
     */
    private fun onCaptionTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // Cancels any pending resume and freezes the caption through touchActive before
            // selecting the word under the finger.
            MotionEvent.ACTION_DOWN -> {
                handler.removeCallbacks(resumeRunnable)
                touchActive = true
                captionDragStart = wordIndexAt(event.x, event.y) ?: -1
                if (captionDragStart >= 0) {
                    selection = captionDragStart..captionDragStart
                    applyHighlight()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Positions over spaces or words without letters or digits are skipped, so the
                // current range holds.
                val index = wordIndexAt(event.x, event.y) ?: return true
                if (captionDragStart >= 0) {
                    // The range covers the start word and the current word whichever way the
                    // finger moves, so dragging from visible word 5 back to 2 selects 2..5.
                    val range = minOf(captionDragStart, index)..maxOf(captionDragStart, index)
                    if (range != selection) {
                        selection = range
                        applyHighlight()
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                val range = selection
                if (captionDragStart >= 0 && range != null) {
                    val raw = visibleWords.subList(range.first, range.last + 1).joinToString(" ")
                    // Trimming only strips the ends, so selecting "hello, world!" reports "hello,
                    // world".
                    val word = raw.trim { !it.isLetterOrDigit() }
                    onWord(word, textFrom(visibleStart + range.first))
                }
                // Keep a selection visible a little longer before resuming.
                handler.postDelayed(resumeRunnable, if (range != null) 1500L else 300L)
            }
            MotionEvent.ACTION_CANCEL -> handler.postDelayed(resumeRunnable, 300)
        }
        return true
    }

    /**
     * Window y is copied at the down event, and each move computes an offset from it rather than
     * adding up deltas.
     */
    private fun onDragTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragRawY = event.rawY
                dragStartY = layoutParams.y
                dragMoved = false
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = event.rawY - dragRawY
                if (!dragMoved && abs(dy) > touchSlop) {
                    dragMoved = true
                }
                if (dragMoved) {
                    val screenHeight = getScreenSize().second
                    // The window is anchored to the bottom, so y grows upwards.
                    layoutParams.y = (dragStartY - dy.roundToInt())
                        .coerceIn(0, maxOf(0, screenHeight - rootLayout.height))
                    updateLayout()
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragMoved) {
                    val (screenWidth, screenHeight) = getScreenSize()
                    // Saved only after a real drag, under the key for the current orientation.
                    prefs.edit().putInt(positionKey(screenWidth > screenHeight), layoutParams.y).apply()
                }
                return true
            }
            else -> return false
        }
    }

    private fun wordIndexAt(x: Float, y: Float): Int? {
        if (wordRanges.isEmpty()) return null
        val offset = captionView.getOffsetForPosition(x, y)
        // The range end is extended by one so the space after a word still maps to that word: with
        // ranges 0..1 and 3..7, offset 2 hits word 0 and offset 3 hits word 1.
        val index = wordRanges.indexOfFirst { offset in it.first..it.last + 1 }
        // Only words with a letter or digit can be selected.
        return if (index >= 0 && visibleWords[index].any { it.isLetterOrDigit() }) index else null
    }

    /**
     * Reached through resumeRunnable after a caption touch ends or focus is dropped.
     */
    private fun resetTouchState() {
        touchActive = false
        selection = null
        updateText() // flush anything that arrived while selecting
    }

    /**
     * An index past the final words points into the pending words, which are returned whole.
     * Otherwise, with starts [0, 5, 12], 20 final words and index 7, it returns words 5 until 12,
     * and an index in the last sentence runs to the end.
     */
    private fun textFrom(absoluteIndex: Int): String {
        if (absoluteIndex >= spokenWords.size) return pendingWords.joinToString(" ")
        val sentenceStart = sentenceStarts.lastOrNull { it <= absoluteIndex } ?: 0
        val sentenceEnd = sentenceStarts.firstOrNull { it > absoluteIndex } ?: spokenWords.size
        return spokenWords.subList(sentenceStart, sentenceEnd).joinToString(" ")
    }

    fun setStatus(value: String) {
        statusView.text = value
    }

    /**
     * INVISIBLE keeps the window's size, and updateFocusFlags makes it pass touches through.
     */
    fun setHidden(toHide: Boolean) {
        if (toHide == hidden) return
        hidden = toHide
        rootLayout.visibility = if (toHide) View.INVISIBLE else View.VISIBLE
        updateFocusFlags()
    }

    /**
     * Focusing sets touchActive, which freezes caption updates until unfocusing posts
     * resumeRunnable. The touch flags are updated before the lift, so the move uses the current
     * window params.
     */
    fun setFocused(toFocus: Boolean) {
        if (toFocus == focused) return
        focused = toFocus
        handler.removeCallbacks(resumeRunnable)

        if (toFocus) {
            touchActive = true
            rootLayout.animate().cancel()
            rootLayout.alpha = 1f
            handler.removeCallbacks(dimRunnable)
        } else {
            handler.postDelayed(resumeRunnable, 300)
        }
        updateFocusFlags()
        if (toFocus) {
            // Remember the resting position before lifting.
            savedY = layoutParams.y
            liftForKeyboard()
        } else {
            restorePosition()
        }
    }

    /** Sets the keyboard height used to lift the caption; ignored while not focused. */
    fun setKeyboardHeight(height: Int) {
        if (!focused) return
        keyboardHeight = height
        liftForKeyboard()
    }

    /**
     * Sets the screen x at which the caption is clipped while focused in
     * landscape. Null turns clipping off.
     */
    fun setAnchorX(x: Int?) {
        anchorX = x
        updateClipBounds()
    }

    /** Clips the caption at [anchorX] while focused in landscape; otherwise removes any clip. */
    private fun updateClipBounds() {
        val (screenWidth, screenHeight) = getScreenSize()
        val anchor = anchorX
        // Without a usable anchor, focus, landscape width or a measured bubble, any existing clip
        // is cleared; invalidate runs only when something changed.
        if (!focused || anchor == null || screenWidth <= screenHeight || rootLayout.width <= 0) {
            if (rootLayout.clipBounds != null) {
                rootLayout.clipBounds = null
                rootLayout.invalidate()
            }
            return
        }
        rootLayout.getLocationOnScreen(location)
        // With the bubble at screen x 200, a width of 1000 and the anchor at 900, the clip keeps
        // 700px. An anchor past the right edge gives the full width and no clip, and one left of
        // the bubble gives 0.
        val width =
            (anchor - location[0]).coerceIn(0, rootLayout.width)
        rootLayout.clipBounds =
            if (width < rootLayout.width) Rect(0, 0, width, rootLayout.height) else null
        rootLayout.invalidate()
    }

    /** Hidden or focused, the bubble lets touches pass through. */
    private fun updateFocusFlags() {
        // Only FLAG_NOT_TOUCHABLE is toggled and the other flags are kept. While focused the
        // caption itself cannot be touched either.
        layoutParams.flags =
            if (hidden || focused) {
                layoutParams.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            } else {
                layoutParams.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE.inv()
            }
        updateLayout()
    }

    /** Lifts the caption just clear of the keyboard in portrait. */
    private fun liftForKeyboard() {
        val (screenWidth, screenHeight) = getScreenSize()
        if (screenWidth > screenHeight) {
            // In landscape the caption is clipped instead of lifted.
            updateClipBounds()
            return
        }
        if (rootLayout.clipBounds != null) {
            rootLayout.clipBounds = null
            rootLayout.invalidate()
        }
        if (keyboardHeight <= 0) return
        val gap = (8 * density).roundToInt()
        // Keep clear of the status bar.
        val maxY = screenHeight - rootLayout.height - statusBarHeight() - gap
        val liftedY = minOf(keyboardHeight + gap, maxY)
        // Never move the caption down — only lift it above the user's spot.
        animateTo(0, maxOf(savedY, liftedY))
    }

    /** Clears the keyboard state and, in portrait, slides back to the stored position. */
    private fun restorePosition() {
        keyboardHeight = 0
        anchorX = null
        if (rootLayout.clipBounds != null) {
            rootLayout.clipBounds = null
            rootLayout.invalidate()
        }
        val (screenWidth, screenHeight) = getScreenSize()
        if (screenWidth > screenHeight) return
        val currentY = layoutParams.y
        val currentX = layoutParams.x
        // loadPosition overwrites x, y and width with stored values; the current x and y are put
        // back so the slide starts from where the bubble is.
        loadPosition()
        val (targetX, targetY) = layoutParams.x to layoutParams.y
        layoutParams.x = currentX
        layoutParams.y = currentY
        animateTo(targetX, targetY)
    }

    private var positionAnimator: ValueAnimator? = null

    /**
     * Looks up the platform's status bar dimension by name and falls back to 0 when it is not
     * found.
     */
    private fun statusBarHeight(): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id != 0) context.resources.getDimensionPixelSize(id) else 0
    }

    /** Slides the bubble from its current position to the given one. */
    private fun animateTo(targetX: Int, targetY: Int) {
        // Cancelling first keeps two slides from writing layoutParams at once; the new one starts
        // from wherever the old one stopped.
        positionAnimator?.cancel()
        val startX = layoutParams.x
        val startY = layoutParams.y
        positionAnimator =
            ValueAnimator.ofFloat(0f, 1f).apply {
                // Runs 260ms with deceleration, pushing the window layout on every frame.
                duration = 260
                interpolator = DecelerateInterpolator()
                addUpdateListener {
                    val fraction = (it.animatedValue as Float)
                    layoutParams.x = (startX + (targetX - startX) * fraction).roundToInt()
                    layoutParams.y = (startY + (targetY - startY) * fraction).roundToInt()
                    updateLayout()
                }
                start()
            }
    }

    /**
     * Reloads the stored position for the new screen size and, while focused,
     * lifts the caption again once it has been laid out.
     */
    fun onConfigChanged() {
        // Stops any slide and drops the clip, since both were computed for the old screen size.
        positionAnimator?.cancel()
        if (rootLayout.clipBounds != null) {
            rootLayout.clipBounds = null
            rootLayout.invalidate()
        }
        loadPosition()
        updateLayout()
        if (focused) {
            // Posting waits for the next layout pass, so rootLayout.height and its screen location
            // reflect the new size before the lift or clip is computed.
            rootLayout.post { liftAfterLayout() }
        }
    }

    private fun liftAfterLayout() {
        // The reloaded position becomes the floor for the lift in the new orientation.
        savedY = layoutParams.y
        liftForKeyboard()
    }

    private fun updateLayout() {
        // Before show or after hide, only the fields change; addView applies them later.
        if (!attached) return
        // Failures to update the window are ignored.
        runCatching { windowManager.updateViewLayout(rootLayout, layoutParams) }
    }

    private fun resumeAfterDelay() {
        resetTouchState()
    }

    /**
     * Property initializers run in declaration order after the earlier init block, so nothing in
     * init may reach updateText or the handler calls that use these runnables.
     */
    private val resumeRunnable = Runnable { resumeAfterDelay() }

    private fun dimView() {
        // Fades to 0.85 over 400ms; the next updateText or focus restores full opacity.
        rootLayout.animate().alpha(0.85f).setDuration(400).start()
    }

    private val dimRunnable = Runnable { dimView() }

    /** Portrait and landscape positions are stored separately. */
    private fun positionKey(landscape: Boolean) =
        if (landscape) KEY_POSITION_Y_LANDSCAPE else KEY_POSITION_Y

    /**
     * Returns width first, then height. On R and later it uses the current window bounds, and
     * before that the real display metrics including system bars.
     */
    private fun getScreenSize(): Pair<Int, Int> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            with(windowManager.currentWindowMetrics.bounds) { width() to height() }
        } else {
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getRealMetrics(metrics)
            metrics.widthPixels to metrics.heightPixels
        }

    private fun loadPosition() {
        val (screenWidth, screenHeight) = getScreenSize()
        val landscape = screenWidth > screenHeight

        // The bubble is 14dp short of each screen edge but at most 640dp wide; at density 2 on a
        // 1080px screen that is min(1024, 1280) = 1024.
        layoutParams.width = minOf(
            screenWidth - (14 * density).roundToInt() * 2,
            (640 * density).roundToInt(),
        )
        layoutParams.x = 0
        val defaultY = ((if (landscape) 14 else 96) * density).roundToInt()
        // Defaults are 96dp up in portrait and 14dp in landscape. The clamp uses a fixed 140dp
        // instead of the measured height, which may still be 0 here.
        layoutParams.y = prefs.getInt(positionKey(landscape), defaultY)
            .coerceIn(0, maxOf(0, screenHeight - (140 * density).roundToInt()))
    }

    /**
     * Repeat calls while attached do nothing; updateText renders the stored words even if addView
     * failed.
     */
    fun show() {
        if (attached) return
        // If adding the window fails, the bubble stays detached.
        runCatching { windowManager.addView(rootLayout, layoutParams) }
            .onSuccess { attached = true }
        updateText()
    }

    /**
     * Word history is kept, so a later show renders the same caption.
     */
    fun hide() {
        handler.removeCallbacks(dimRunnable)
        positionAnimator?.cancel()
        if (attached) runCatching { windowManager.removeView(rootLayout) }
        attached = false
    }

    private companion object {
        const val KEY_POSITION_Y = "captions_y"
        const val KEY_POSITION_Y_LANDSCAPE = "captions_y_land"
        /**
         * Caps the stored word history for trimHistory; the visible text is limited separately by
         * the two-line fit in updateText.
         */
        const val MAX_VISIBLE_WORDS = 60
        val STATUS_COLOR = Color.parseColor("")
        val PREVIEW_COLOR = Color.parseColor("") // pending words
        val SELECTION_BG = Color.parseColor("")
        val SELECTION_FG = Color.parseColor("")
    }
}
