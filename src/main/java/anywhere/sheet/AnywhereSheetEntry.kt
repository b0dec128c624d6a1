/*
 * Builds a bottom sheet and the content shown inside it. anywhereSheet owns the entry animations.
 * The backdrop fades in at once, while the sheet slides up only when the controller's state is
 * non-blank or 300 ms have passed. It then hands those Animatables, with drag and height state, to
 * AnywhereSheetSurface. dismiss runs the reverse animations on Animatables of the same type and
 * then disposes the controller. SavedMoment shows a confirmation with a countdown bar that pauses
 * while pressed, and SentenceBody picks one of four layouts from the sentence's ChipsState,
 * sending chip and word taps back to the view model.
 */
package anywhere.sheet

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import app.dictionary.SaveState
import app.dictionary.SentenceUi
import expo.modules.viwaanywhere.AnywhereViewModel
import expo.modules.viwaanywhere.ChipsState
import expo.modules.viwaanywhere.WordEntryState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch


/**
 * Root composable. Every remember call here is unkeyed, so the Animatables and float states
 * survive each change of controller.uiState and stay the same objects handed to the surface.
 */
@Composable
fun anywhereSheet(
    controller: AnywhereViewModel,
    referrerAppLabel: String?,
    isDarkTheme: Boolean,
    isLandscape: Boolean,
) {
    // Only the scheme is chosen here; children reach it through LocalColors below, not through
    // MaterialTheme's color scheme.
    val colors = if (isDarkTheme) ColorTokens.darkScheme else ColorTokens.lightScheme
    // Scope tied to this composition and handed to the surface for launching animations outside
    // effects; its coroutines are cancelled when this composable leaves composition.
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current

    // The sheet's slide: 1 pushes it down by its full height (or the side panel off by its width),
    // 0 leaves it at its resting place.
    val sheetSlide = remember { Animatable(1f) }
    // Starts fully transparent and is raised to 1 by its own effect, whether or not the sheet is
    // showing yet.
    val backdropAlpha = remember { Animatable(0f) }
    // Both start at zero and are neither read nor written here; they go to the surface as
    // dragOffsetPx and heightPx.
    val dragOffset = remember { mutableFloatStateOf(0f) }
    val sheetHeight = remember { mutableFloatStateOf(0f) }
    // Set once by the delayed effect and never reset, so even a blank entry shows the sheet from
    // 300 ms on.
    var isVisible by remember { mutableStateOf(false) }

    val wordState = controller.uiState
    val isBlank = wordState == WordEntryState.Blank
    // A blank entry only counts as shown once the initial delay has passed.
    val isShown = !isBlank || isVisible

    // Runs once. If a non-blank state arrives within the 300 ms, isShown is already true and this
    // flip changes nothing.
    LaunchedEffect(Unit) {
        delay(300)
        isVisible = true
    }

    // Keyed on isShown, so a running slide is cancelled if isShown turns false again, which can
    // only happen before the 300 ms flip. Only the change to true animates, from the current value
    // to 0 over 220 ms with the default easing.
    LaunchedEffect(isShown) {
        if (isShown) {
            sheetSlide.animateTo(
                targetValue = 0f,
                animationSpec = tween(durationMillis = 220),
            )
        }
    }

    // Starts on first composition, not on isShown. For a blank entry the 320 ms fade is nearly
    // done when the slide begins at 300 ms.
    LaunchedEffect(Unit) {
        backdropAlpha.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 320, easing = FastOutSlowInEasing),
        )
    }

    MaterialTheme {
        // Forces right-to-left layout for the whole sheet to match its Persian strings; English
        // text further down is wrapped in Ltr blocks.
        CompositionLocalProvider(
            LocalColors provides colors,
            LocalLayoutDirection provides LayoutDirection.Rtl,
        ) {
            // The surface draws the scrim (a tap dismisses) and the sheet, which slides with
            // sheetSlide and follows the drag in dragOffset.
            AnywhereSheetSurface(
                dismissible = isShown,
                alphaState = backdropAlpha,
                scope = coroutineScope,
                offsetState = sheetSlide,
                viewModel = controller,
                layoutMeasured = isShown,
                expandOnly = isLandscape,
                density = density,
                entryState = wordState,
                label = referrerAppLabel,
                heightPx = sheetHeight,
                dragOffsetPx = dragOffset,
            ).renderSurface()
        }
    }
}

// Runs both exit animations side by side and closes the controller once the second one ends.
internal fun dismiss(
    scope: CoroutineScope,
    backdropAlpha: Animatable<Float, AnimationVector1D>,
    sheetSlide: Animatable<Float, AnimationVector1D>,
    controller: AnywhereViewModel,
) {
    // Fades the backdrop out.
    scope.launch {
        // The fade and the slide each take 180 ms with the default easing and run in separate
        // coroutines, so neither waits for the other.
        backdropAlpha.animateTo(
            targetValue = 0f,
            animationSpec = tween(180),
        )
    }
    // Slides the sheet back down by its height.
    scope.launch {
        sheetSlide.animateTo(
            targetValue = 1f,
            animationSpec = tween(180),
        )
        // Reached only if the slide's animateTo returns normally. If another animation on
        // sheetSlide interrupts it or the scope is cancelled, animateTo throws
        // CancellationException and dispose is not called from here.
        controller.dispose()
    }
}


/**
 * Shows the saved confirmation with a 2.5 s countdown bar; vm is used only for undo, and onDone
 * runs once the bar reaches 1.
 */
@Composable
internal fun SavedMoment(vm: AnywhereViewModel, entry: WordEntryState.Saved, onDone: () -> Unit) {
    // Keyed on entry, so a new Saved entry restarts the bar from zero, while the unkeyed heldState
    // carries over.
    val progress = remember(entry) { Animatable(0f) }
    val heldState = remember { mutableStateOf(false) }
    val isHeld = heldState.value
    // Fills the bar from its current value and then finishes, unless it is being held.
    LaunchedEffect(entry, isHeld) {
        // A press flips isHeld, which cancels the running animation where it stands. The
        // restarted effect returns here, so onDone is not reached while the sheet is held.
        if (heldState.value) return@LaunchedEffect
        // Scales the time to the part left, so the bar keeps one speed across pauses. At progress
        // 0.4 the rest takes (1 − 0.4) × 2500 = 1500 ms; at 1.0 the duration is 0 and onDone
        // follows at once.
        val duration = ((1.0f - progress.value) * 2500L).toInt()
        progress.animateTo(1.0f, tween(duration, easing = LinearEasing))
        // Runs only when the animation finishes without being cancelled by a change of entry or of
        // isHeld.
        onDone()
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .pointerInput(Unit) {
                // Tracks the whole gesture: the first down sets held, and an up or a cancel clears
                // it. No events are consumed here.
                awaitEachGesture {
                    awaitFirstDown()
                    heldState.value = true
                    waitForUpOrCancellation()
                    heldState.value = false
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
            Viw(Mood.Cheer, 104f)
            Text("به لایتنر اضافه شد", color = sheetColors().onSheet, style = TextStyles.headline)
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .border(1.dp, sheetColors().outline, CircleShape)
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // English labels use labelMedium inside Ltr; other labels use bold body text in
                // the sheet's RTL direction.
                if (entry.isEnglishLabel) {
                    Ltr {
                        Text(entry.label, color = getAnywhereTokens().onSheet, style = TextStyles.labelMedium)
                    }
                } else {
                    Text(
                        entry.label,
                        color = sheetColors().onSheet,
                        style = TextStyles.body.copy(fontWeight = FontWeight.Bold)
                    )
                }
                Text(entry.fa, color = getAnywhereTokens().textSecondary, style = TextStyles.bodyMedium)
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
                // fillMaxWidth takes the fraction directly, so the accent fill runs from empty at
                // 0 to the full track at 1. Reading progress.value here recomposes on every
                // animation frame.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progress.value)
                        .height(3.dp)
                        .background(sheetColors().accent)
                )
            }
            // Undo is left to the view model; this composable does not call onDone for it.
            TextLink("لغو") { vm.onUndoSave() }
        }
    }
}

/**
 * Rounded container for sheet sections. The caller's modifier is applied before fillMaxWidth,
 * clip, background and padding, so it acts outside the rounded background.
 */
@Composable
internal fun Card(selected: Boolean = false, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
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

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SentenceBody(model: AnywhereViewModel, s: SentenceUi) {
    // Both flags are keyed on s.text, so a new sentence starts collapsed, with the link hidden
    // until its first layout.
    var expanded by remember(s.text) { mutableStateOf(false) }
    var overflowing by remember(s.text) { mutableStateOf(false) }
    Ltr {
        Text(
            s.text,
            Modifier.fillMaxWidth(),
            color = getAnywhereTokens().bodyLarge,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (expanded) Int.MAX_VALUE else 3,
            // Overflow is only measured while collapsed; it decides whether the more/less link shows.
            onTextLayout = {
                if (!expanded) {
                    // Example: a sentence that wraps to five lines is laid out as three with an
                    // ellipsis, hasVisualOverflow is true and the link appears. While expanded,
                    // the last collapsed value is kept.
                    overflowing = it.hasVisualOverflow
                }
            },
            style = AnywhereType.sentence,
        )
    }
    // A sentence that fits in three lines never shows the link; once expanded, the link stays so
    // the text can be collapsed again.
    if (overflowing || expanded) {
        TextLink(
            if (expanded) "کمتر" else "بیشتر",
            getAnywhereTokens().accent,
            Modifier.padding(top = 0.dp),
            { expanded = !expanded },
        )
    }
    when (val state = s.state) {
        ChipsState.Loading -> {
            // Loading draws nothing unless the view model also reports isLoading.
            if (model.isLoading) {
                ViwThinking(SizeTokens.iconMedium.value)
                Text(
                    "عبارت\u200cهای مهم این جمله",
                    color = getAnywhereTokens().bodySmall,
                    style = AnywhereType.label,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.small)) {
                    // Weights are relative, so the three placeholders split the row 0.3 : 0.25 :
                    // 0.35 out of 0.9, about 33%, 28% and 39% of the width left after spacing.
                    listOf(0.3f, 0.25f, 0.35f).forEach { weight ->
                        Box(Modifier.weight(weight)) {
                            drawSkeleton(1f, 44.dp)
                        }
                    }
                }
            }
        }
        is ChipsState.Ready -> {
            Card {
                showDivider()
                if (s.truncated) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(6.dp).clip(CircleShape).background(getAnywhereTokens().accent))
                        Text(
                            "فقط بخش اول ترجمه شد",
                            color = getAnywhereTokens().bodySmall,
                            style = AnywhereType.caption,
                        )
                    }
                }
                Text(state.translation, color = getAnywhereTokens().bodyLarge, style = AnywhereType.body)
            }
            // withIndex keeps each chip's position in the full chips list, so onChipSave receives
            // that original index even after the list is split into the first own chip and the
            // non-own ones.
            val selected = state.chips.withIndex().firstOrNull { it.value.own }
            if (selected != null) {
                val (index, phrase) = selected
                Text(
                    "همینی که انتخاب کردی",
                    color = getAnywhereTokens().bodySmall,
                    style = AnywhereType.label,
                )
                phraseChip(phrase, false, { model.onChipSave(index) })
            }
            val others = state.chips.withIndex().filter { !it.value.own }
            if (others.isNotEmpty()) {
                Text(
                    "عبارت\u200cهای مهم این جمله",
                    color = getAnywhereTokens().bodySmall,
                    style = AnywhereType.label,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                    verticalArrangement = Arrangement.spacedBy(Spacing.small),
                ) {
                    others.forEach { (index, phrase) ->
                        phraseChip(phrase, onClick = { model.onChipSave(index) })
                    }
                }
            }
        }
        is ChipsState.Quota -> {
            ViwCard(
                Mood.Sleepy,
                "استاد هوشمند امروز حسابی کار کرده",
                "فردا دوباره سرحاله. با اشتراک ویژه سقفی در کار نیست.",
                true,
            )
            if (state.words.isNotEmpty()) {
                Text(
                    "معنی تک\u200cکلمه\u200cها از دیکشنری",
                    color = getAnywhereTokens().bodySmall,
                    style = AnywhereType.label,
                )
                Ltr {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // SentenceBodyRows returns content that takes the row scope, and it is
                        // invoked here with this FlowRow's scope.
                        SentenceBodyRows(state, model).invoke(this)
                    }
                }
                // The selected-word row sits inside the words check, so it shows only when the
                // quota state also carries dictionary words.
                if (state.selected != null) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(Radius.medium))
                            .background(getAnywhereTokens().surface)
                            .padding(horizontal = Spacing.medium, vertical = Spacing.small),
                        horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Ltr {
                            Text(state.selected, color = getAnywhereTokens().onSheet, style = TextStyles.labelMedium)
                        }
                        // With no entry the fallback message is shown and no add button follows;
                        // weight(1f) gives the meaning the width left beside the word.
                        Text(
                            state.entry?.main ?: "این کلمه تو دیکشنری نیست",
                            Modifier.weight(1f),
                            color = getAnywhereTokens().bodyLarge,
                            style = AnywhereType.meaning,
                        )
                        if (state.entry != null) {
                            // A true saved flag maps to SaveState.Saved and anything else to Idle;
                            // taps reach onSaveSelectedWord through a function reference.
                            addButton(
                                if (state.saved) SaveState.Saved else SaveState.Idle,
                                model::onSaveSelectedWord,
                            )
                        }
                    }
                }
            }
        }
        // Signed-out users get only the prompt card, with no translation or chip actions.
        ChipsState.SignedOut -> {
            ViwCard(
                Mood.Wink,
                "برای ترجمه\u200cی جمله وارد شو",
                "استاد هوشمند جمله\u200cها رو برای حساب\u200cهای زبانک ترجمه می\u200cکنه.",
            )
        }
    }
}
