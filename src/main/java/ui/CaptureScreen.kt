/*
 * Draws a screenshot as a dimmed backdrop, lights up each OCR word box on top, and turns touches
 * into word selections on a single line. Word boxes are in window pixels, so the Box's window
 * position (origin) and the animated horizontal shift convert them to local coordinates for both
 * drawing and hit testing. A press on a word reports a one-word selection through onSelect,
 * dragging extends it along the same line, and release reports the final range through onPicked as
 * "tap", "drag" or "line". The caller owns the selection: this composable only reads it back
 * through the selection parameter to draw highlights and hide the hint.
 */
package ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import expo.modules.viwabubble.OcrEngine
import anywhere.sheet.TextStyles
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Used for every word fill and underline, only at different alphas.
 */
private val selectionColor = Color(0xFFC9A962)

/**
 * Painted over the whole canvas after the full screenshot.
 */
private val scrimColor = Color(0x9E0A1628)

/**
 * Background for both the hint chip and the close button.
 */
private val chipColor = Color(0xD90A1628)

/**
 * Text color for the hint and the close glyph.
 */
private val textColor = Color(0xFFE8DCC4)

/**
 * onSelect may fire many times per gesture (on press and on each word change while dragging),
 * while onPicked fires once on release with the same final Selection that onSelect just received.
 */
@Composable
fun CaptureScreen(
    shot: ImageBitmap,
    lines: List<OcrEngine.Line>,
    selection: Selection?,
    onSelect: (Selection) -> Unit,
    onPicked: (Selection, String) -> Unit,
    onClose: () -> Unit,
    shiftTarget: Float = 0f, // Fraction of the width by which the content is shifted
) {
    // Window position of the outer Box. It stays Zero until the first layout pass, so until then
    // word boxes are used unadjusted.
    var origin by remember { mutableStateOf(Offset.Zero) }
    // Measured width in px. It is 0 before layout, which keeps shiftPx at 0 whatever shiftTarget
    // is.
    var widthState by remember { mutableStateOf(0f) }
    
    // Animate shift
    val shiftFraction by animateFloatAsState(
        targetValue = shiftTarget,
        animationSpec = tween(durationMillis = 260),
        label = "shift"
    )
    // For example, a shiftTarget of 0.5 on a 1080 px wide Box settles at 540 px once the 260 ms
    // tween ends.
    val shiftPx = shiftFraction * widthState
    // The gesture coroutine outlives recompositions because it restarts only when lines changes,
    // so hit tests read the shift through this State rather than the stale shiftPx.
    val latestShiftPx by rememberUpdatedState(shiftPx)

    val density = LocalDensity.current
    // Constants in Px
    val growX = with(density) { 3.dp.toPx() }
    val growY = with(density) { 4.dp.toPx() }
    val minSlack = with(density) { 6.dp.toPx() }
    // Smallest touch target. Words whose enlarged box is smaller than this get extra hit slack up
    // to half the difference.
    val minTarget = with(density) { 40.dp.toPx() }
    val boxCorner = with(density) { 5.dp.toPx() }
    val underlineWidth = with(density) { 2.dp.toPx() }

    // Word box in this composable's coordinates, slightly enlarged
    fun wordRect(word: OcrEngine.Word): Rect = Rect(
        word.box.left - origin.x + latestShiftPx - growX,
        word.box.top - origin.y - growY,
        word.box.right - origin.x + latestShiftPx + growX,
        word.box.bottom - origin.y + growY,
    )

    // Nearest word as (line index, word index); with ignoreTrailing the point must lie within the word horizontally
    fun findWordIndices(point: Offset, ignoreTrailing: Boolean = false): Pair<Int, Int>? {
        var best: Pair<Int, Int>? = null
        var bestDist = Float.MAX_VALUE

        lines.forEachIndexed { li, line ->
            line.words.forEachIndexed { wi, word ->
                val rect = wordRect(word)

                // Distance to box
                val dx = max(0f, max(rect.left - point.x, point.x - rect.right))
                val dy = max(0f, max(rect.top - point.y, point.y - rect.bottom))

                // Example at density 1: a box 20 px wide gets hitX = max(6, (40 - 20) / 2) = 10,
                // while a 100 px wide box gets only the 6 px floor. When dragging, hitX is 0, so
                // the point must fall inside the box horizontally.
                val hitX = if (ignoreTrailing) 0f else max(minSlack, (minTarget - rect.width) / 2)
                val hitY = max(minSlack, (minTarget - rect.height) / 2)

                val dist = hypot(dx, dy)

                // A point inside several slack zones goes to the box it is closest to. Boxes at
                // equal distance keep the first one found in line, then word, order.
                if (dx <= hitX && dy <= hitY && dist < bestDist) {
                    best = li to wi
                    bestDist = dist
                }
            }
        }
        return best
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned {
                // Kept current on every layout, so hit tests and drawing follow the Box if it
                // moves in the window.
                origin = it.positionInWindow()
                widthState = it.size.width.toFloat()
            }
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(lines) {
                    // Declared outside awaitEachGesture so they persist from one gesture to the
                    // next. They reset only when a change in lines restarts pointerInput.
                    var lastTapTime = 0L
                    var lastTap: Pair<Int, Int>? = null
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        val found = findWordIndices(down.position)
                        if (found == null) {
                            // A tap away from every word closes the screen
                            if (waitForUpOrCancellation() != null) {
                                onClose()
                            }
                            return@awaitEachGesture
                        }
                        // Only a press on a word is consumed. A miss is left unconsumed and waits
                        // for release to close.
                        down.consume()
                        val lineIndex = found.first
                        var current = found.second
                        onSelect(Selection(lineIndex, current, current))
                        var dragged = false
                        // The word first pressed stays as one end of the range for the whole drag.
                        val anchor = current
                        while (true) {
                            val event = awaitPointerEvent()
                            val change = event.changes.firstOrNull { it.id == down.id }
                            // The loop ends when this pointer lifts or its change no longer
                            // appears, and that end counts as the release.
                            if (change == null || !change.pressed) {
                                val now = System.currentTimeMillis()
                                val picked: Selection
                                val kind: String
                                // lastTap compares the (line, word) pair, so the two taps must
                                // land on the same word within 320 ms. A drag clears lastTap, and
                                // a line pick resets both values, so a third quick tap counts as a
                                // single tap again.
                                if (!dragged && now - lastTapTime < 320L && lastTap == found) {
                                    // Second quick tap on the same word picks the whole line
                                    picked = Selection(lineIndex, 0, lines[lineIndex].words.lastIndex)
                                    lastTapTime = 0L
                                    lastTap = null
                                    kind = "line"
                                } else {
                                    // Ordering the ends lets a drag run either way, for example
                                    // anchor 4 dragged back to word 1 gives Selection(line, 1, 4).
                                    picked = Selection(lineIndex, min(anchor, current), max(anchor, current))
                                    kind = if (dragged) "drag" else "tap"
                                    lastTapTime = now
                                    lastTap = if (dragged) null else found
                                }
                                onSelect(picked)
                                onPicked(picked, kind)
                                return@awaitEachGesture
                            }
                            // Only words on the pressed line can extend the range, and a report
                            // goes out only when the word under the finger changes.
                            val over = findWordIndices(change.position, true)
                            if (over != null && over.first == lineIndex && over.second != current) {
                                current = over.second
                                onSelect(Selection(lineIndex, min(anchor, current), max(anchor, current)))
                                dragged = true
                            }
                            change.consume()
                        }
                    }
                }
        ) {
            // Offsetting by the origin lines up the screenshot's pixels with the window, and the
            // shift slides it sideways together with the word boxes.
            drawImage(shot, topLeft = Offset(shiftPx, 0f) - origin)
            drawRect(scrimColor) // Dim everything; the words are redrawn undimmed below

            // Draw boxes
            lines.forEachIndexed { li, line ->
                line.words.forEachIndexed { wi, word ->
                    val rect = wordRect(word)
                    // With no selection, every word draws as unselected.
                    val inSel = selection?.let { li == it.lineIndex && wi in it.startWord..it.endWord } ?: false

                    // The source rectangle is clamped to the bitmap, for example a 60 px wide word
                    // at left 1050 on a 1080 px shot copies only 30 px.
                    val src = IntOffset(word.box.left.coerceAtLeast(0), word.box.top.coerceAtLeast(0))
                    val srcSize = IntSize(
                        word.box.width().coerceAtMost(shot.width - src.x),
                        word.box.height().coerceAtMost(shot.height - src.y)
                    )
                    // Boxes lying wholly outside the bitmap copy nothing but still get a fill and,
                    // if unselected, an underline.
                    if (srcSize.width > 0 && srcSize.height > 0) {
                        // Copies the word's own pixels back over the scrim at the same window
                        // position, so only words show at full brightness.
                        drawImage(
                            shot,
                            srcOffset = src,
                            srcSize = srcSize,
                            dstOffset = IntOffset(
                                (src.x - origin.x + shiftPx).roundToInt(),
                                (src.y - origin.y).roundToInt()
                            ),
                            dstSize = srcSize
                        )
                    }

                    // Selected words get a much stronger fill than the faint tint of other words.
                    val color = if (inSel) selectionColor.copy(alpha = 0.5f) else selectionColor.copy(alpha = 0.14f)
                    
                    drawRoundRect(
                        color = color,
                        topLeft = rect.topLeft,
                        size = rect.size,
                        cornerRadius = CornerRadius(boxCorner, boxCorner)
                    )

                    // Underline words that are not selected
                    if (!inSel) {
                        // Drawn along the bottom edge of the enlarged box, not the OCR box.
                        drawLine(
                            selectionColor.copy(alpha = 0.85f),
                            Offset(rect.left, rect.bottom),
                            Offset(rect.right, rect.bottom),
                            strokeWidth = underlineWidth
                        )
                    }
                }
            }
        }

        // Hint
        if (selection == null) {
            // Shown only until the first selection is reported back by the caller.
            Text(
                "روی کلمه بزن · بکش برای چند کلمه · دو بار بزن برای کل خط",
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = 12.dp)
                    .clip(RoundedCornerShape(50))
                    .background(chipColor)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                color = textColor,
                textAlign = TextAlign.Center,
                style = TextStyles.label
            )
        }

        // AbsoluteAlignment keeps the close button at the physical top-left even under a
        // right-to-left layout direction.
        Box(
            modifier = Modifier
                .align(AbsoluteAlignment.TopLeft)
                .statusBarsPadding()
                .padding(12.dp)
                .size(36.dp)
                .clip(CircleShape)
                .background(chipColor)
                .clickable(onClickLabel = "بستن") { onClose() },
            contentAlignment = Alignment.Center
        ) {
            Text("✕", color = textColor, style = TextStyles.label)
        }
    }
}
