package anywhere.sheet

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import expo.modules.viwaanywhere.AnywhereViewModel
import expo.modules.viwaanywhere.WordEntryState

/**
 * This is a static local, so providing a new value recomposes everything below the provider, not
 * just the readers.
 */
private val cachedContent = staticCompositionLocalOf { createDefaultStyle() }

@Composable
private fun SavedMoment(vm: AnywhereViewModel, entry: WordEntryState.Saved, onDone: () -> Unit) {
    // Keyed on entry so each new saved word starts from an empty bar. A hold leaves this
    // Animatable in place, keeping its partial value.
    val progress = remember(entry) { Animatable(0f) }
    val expandedState = remember { mutableStateOf(false) }
    val isExpanded = getExpanded(expandedState)
    // Fills the bar from its current value and then finishes, unless it is being held.
    LaunchedEffect(entry, isExpanded) {
        // A press flips isExpanded, which cancels the running animation where it stands. The
        // restarted effect returns here, so onDone is not reached while the sheet is held.
        if (getExpanded(expandedState)) return@LaunchedEffect
        // Only the unfilled part is timed, so the fill rate stays at one full bar per 2500 ms. A
        // hold released at 0.4 resumes with (1 - 0.4) * 2500 = 1500 ms.
        val duration = ((1.0f - progress.value) * 2500L).toInt()
        progress.animateTo(1.0f, tween(duration, easing = LinearEasing))
        // Reached only when animateTo completes. A press or a new entry cancels the effect, and
        // animateTo throws before this line.
        onDone()
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .pointerInput(Unit) {
                // A down marks the sheet held, and either an up or a cancelled gesture releases
                // it, so the timer resumes however the touch ends.
                awaitEachGesture {
                    awaitFirstDown()
                    setExpanded(expandedState, true)
                    waitForUpOrCancellation()
                    setExpanded(expandedState, false)
                }
            }
            .padding(top = Spacing.inset)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.gutter),
            verticalArrangement = Arrangement.spacedBy(Spacing.sectionGap),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ThinkingIndicator(EmojiKind.Cheer, 104.dp)
            Text("به لایتنر اضافه شد", color = sheetColors().onSheet, style = TextStyles.headline)
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .border(1.dp, sheetColors().outline, CircleShape)
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (entry.isHighlighted) {
                    Highlight {
                        Text(entry.word, color = sheetColors().onSheet, style = TextStyles.label)
                    }
                } else {
                    Text(
                        entry.word,
                        color = sheetColors().onSheet,
                        style = TextStyles.body.copy(fontWeight = FontWeight.Bold)
                    )
                }
                Text(entry.meaning, color = sheetColors().onSheetVariant, style = TextStyles.body)
            }
            Text(
                "فردا با هم مرورش می\u200cکنیم!",
                modifier = Modifier
                    .padding(top = 4.dp)
                    .clip(RoundedCornerShape(Corners.card))
                    .background(sheetColors().surfaceVariant)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = sheetColors().onSheet,
                style = TextStyles.subtitle
            )
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = Spacing.gutter, top = Spacing.inset, end = Spacing.gutter, bottom = Spacing.gap),
            verticalArrangement = Arrangement.spacedBy(Spacing.sectionGap),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .clip(CircleShape)
                    .background(sheetColors().surfaceVariant)
            ) {
                // progress.value is the width fraction, from 0 to 1. It is read during
                // composition, so the bar redraws on every animation frame.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progress.value)
                        .height(3.dp)
                        .background(sheetColors().accent)
                )
            }
            TextLink("لغو") { vm.undo() }
        }
    }
}

@Composable
private fun Card(selected: Boolean = false, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Only the fill color depends on selected; shape and padding stay the same.
    val background = if (selected) sheetColors().cardSelected else sheetColors().card
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Corners.card))
            .background(background)
            .padding(Spacing.inset),
        verticalArrangement = Arrangement.spacedBy(Spacing.gap)
    ) {
        content()
    }
}

private fun getProgress(value: MutableFloatState): Float = value.floatValue

private fun getExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setProgress(value: MutableFloatState, next: Float): Unit {
    value.floatValue = next
}

private fun setExpanded(state: MutableState<Boolean>, next: Boolean): Unit {
    state.value = next
}
