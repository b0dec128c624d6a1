/*
 * Holds small shared pieces of the sheet: buttons, text blocks, an echoed word with a shake, a
 * divider, an example card and a diff renderer. Each composable reads its colors from
 * getAnywhereTokens when it is called, so it follows whatever scheme the surrounding composition
 * provides. The non-composable helpers return AnnotatedStrings for callers to draw. The SentenceUi
 * extensions compute loading, message and footer action from the sentence's own fields each time
 * they are read and store nothing.
 */
package anywhere.sheet

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import app.dictionary.ChipUi
import app.dictionary.LexicalEntry
import app.dictionary.SaveState
import app.dictionary.SentenceUi
import app.dictionary.WriteUi
import expo.modules.viwaanywhere.AnywhereViewModel
import expo.modules.viwaanywhere.ChipsState
import expo.modules.viwaanywhere.WordDiffer

// The sheet's small parts that its pieces call and that existed nowhere.

/** Secondary full-width button: an outlined pill with the label. */
@Composable
internal fun outlineButton(text: String, onClick: () -> Unit) {
    // The clip and the border use the same rounded shape with SpacingTokens.inset corners, so the
    // outline follows the clipped edge exactly.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(SizeTokens.buttonHeight)
            .clip(RoundedCornerShape(SpacingTokens.inset))
            .border(1.dp, getAnywhereTokens().outlineStrong, RoundedCornerShape(SpacingTokens.inset))
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, style = TextStyles.buttonText, color = getAnywhereTokens().onSheet)
    }
}

/** The round add button of a chip: a plus while idle, a spinner while saving, a check once saved. */
@Composable
internal fun addButton(saveState: SaveState, onAdd: () -> Unit) {
    // The fill is success-colored only in Saved, while Idle and Saving both stay gold. Clicks are
    // enabled only in Idle, so a tap while saving or after saving does nothing.
    Box(
        modifier = Modifier
            .size(SizeTokens.iconTiny)
            .clip(CircleShape)
            .background(if (saveState == SaveState.Saved) getAnywhereTokens().success else getAnywhereTokens().gold)
            .clickable(enabled = saveState == SaveState.Idle, role = Role.Button, onClick = onAdd),
        contentAlignment = Alignment.Center,
    ) {
        when (saveState) {
            // The spinner and both icons are 14.dp, so the button keeps the same look and size
            // across all three states.
            SaveState.Saving -> CircularProgressIndicator(Modifier.size(14.dp), color = getAnywhereTokens().onGold, strokeWidth = 2.dp)
            SaveState.Saved -> Icon(AppIcons.check, contentDescription = null, modifier = Modifier.size(14.dp), tint = getAnywhereTokens().onSuccess)
            SaveState.Idle -> Icon(AppIcons.plus, contentDescription = "افزودن", modifier = Modifier.size(14.dp), tint = getAnywhereTokens().onGold)
        }
    }
}

/** The user's own text, in its direction; [muted] once a result stands above it. */
@Composable
internal fun ownText(ui: WriteUi, style: TextStyle, muted: Boolean) {
    // The direction applies only to this Text: Rtl when ui.persian is true, Ltr otherwise.
    CompositionLocalProvider(LocalLayoutDirection provides if (ui.persian) LayoutDirection.Rtl else LayoutDirection.Ltr) {
        Text(
            ui.text,
            modifier = Modifier.fillMaxWidth(),
            color = if (muted) getAnywhereTokens().textSecondary else getAnywhereTokens().onSheet,
            style = style,
        )
    }
}

/** The selected text echoed under a moment; a shaking echo nudges sideways once. */
@Composable
internal fun WordEcho(text: String, shaking: Boolean) {
    // Keyed on text, so a new echo starts unshaken at offset 0.
    val shake = remember(text) { Animatable(0f) }
    LaunchedEffect(text, shaking) {
        // Each animateTo suspends until it finishes, so the steps play in order, 8, -8, 4, 0, at
        // 60 ms each, about 240 ms in all. The effect reruns when text or shaking changes, and
        // does nothing while shaking is false.
        if (shaking) for (x in listOf(8f, -8f, 4f, 0f)) shake.animateTo(x, tween(60))
    }
    Ltr {
        Text(
            text,
            modifier = Modifier.graphicsLayer { translationX = shake.value },
            color = getAnywhereTokens().textSecondary,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = TextStyles.body,
        )
    }
}

@Composable
internal fun showDivider() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(getAnywhereTokens().outline))
}

/** Footer while a request runs: the primary button in its loading look. */
@Composable
internal fun LoadingFooter(viewModel: AnywhereViewModel, text: String?) {
    // A null text becomes an empty label. The click handler is a no-op, so the button cannot act
    // while the request runs.
    primaryButton(text ?: "", loading = true, onClick = {})
}

/** The example under the meaning, the word highlighted, with its Persian line when there is one. */
@Composable
internal fun showExampleCard(entry: LexicalEntry, word: String) {
    // Without an example the function returns early and draws no card at all.
    val example = entry.example ?: return
    Card {
        Ltr {
            Text(highlighted(example, word), color = getAnywhereTokens().onSheet, style = TextStyles.bodyMedium)
        }
        // The Persian line is added only when exampleFa is non-null.
        entry.exampleFa?.let { ExampleCardText(it, "").renderText() }
    }
}

/** [text], then [translation] on its own line when it is not blank. */
internal fun buildText(text: String, translation: String): AnnotatedString = buildAnnotatedString {
    append(text)
    // A translation that is empty or only whitespace adds nothing, so buildText("hi", "  ") yields
    // just "hi" with no newline.
    if (translation.isNotBlank()) {
        append("\n")
        append(translation)
    }
}

/** The corrected text with its changes: added words in gold; removed words struck through when [showCues]. */
@Composable
internal fun List<WordDiffer.Part>.buildChanges(showCues: Boolean): AnnotatedString {
    // The colors are read once, before building starts, and every styled span uses them.
    val colors = getAnywhereTokens()
    return buildAnnotatedString {
        for (part in this@buildChanges) {
            when (part.kind) {
                WordDiffer.DiffKind.Same -> append(part.text)
                WordDiffer.DiffKind.Added -> withStyle(SpanStyle(color = colors.gold, fontWeight = FontWeight.Bold)) { append(part.text) }
                // With showCues false, removed words are dropped entirely, so the result reads as
                // the corrected text alone.
                WordDiffer.DiffKind.Removed -> if (showCues) {
                    withStyle(SpanStyle(color = colors.textMeta, textDecoration = TextDecoration.LineThrough)) { append(part.text) }
                }
            }
        }
    }
}

/** What the sentence footer offers. */
internal sealed interface FooterAction {
    data class SaveAll(val chips: List<ChipUi>, val saving: Boolean) : FooterAction
    data object Paywall : FooterAction
    data object Login : FooterAction
    data object None : FooterAction
}

internal val SentenceUi.isLoading: Boolean get() = state == ChipsState.Loading

internal val SentenceUi.message: String? get() = saveError

/**
 * askLogin is checked first and overrides every state. A Ready sentence with askLogin true still
 * yields Login, not SaveAll.
 */
internal val SentenceUi.action: FooterAction
    get() = if (askLogin) FooterAction.Login else when (val s = state) {
        is ChipsState.Ready -> FooterAction.SaveAll(s.chips, s.savingAll)
        is ChipsState.Quota -> FooterAction.Paywall
        // A signed-out state also leads to Login, the same action askLogin gives.
        ChipsState.SignedOut -> FooterAction.Login
        // While chips load, the footer offers no action.
        ChipsState.Loading -> FooterAction.None
    }
