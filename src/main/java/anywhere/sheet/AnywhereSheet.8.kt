package anywhere.sheet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.dictionary.SaveState
import app.dictionary.SentenceUi

import expo.modules.viwaanywhere.AnywhereViewModel
import expo.modules.viwaanywhere.FooterAction
import expo.modules.viwaanywhere.SheetState
import expo.modules.viwaanywhere.WordStatus

/**
 * Falls back to defaultSheetColors() when nothing provides colours. Being static, a new provided
 * value recomposes the whole subtree.
 */
private val LocalSheetColors = staticCompositionLocalOf { defaultSheetColors() }

val c: SheetColors
    @Composable
    get() = LocalSheetColors.current

@Composable
private fun ColumnScope.SentenceFooter(viewModel: AnywhereViewModel, sentence: SentenceUi) {
    // Loading returns early, so neither the message nor the action button appears until loading
    // ends.
    if (sentence.isLoading) {
        LoadingFooter(viewModel, null)
        return
    }
    // Message and action can both render; the message sits above the button.
    sentence.message?.let { message ->
        Text(
            message,
            Modifier.fillMaxWidth(),
            color = c.secondaryText,
            textAlign = TextAlign.Center,
            style = SheetTypography.footnote,
        )
    }
    when (val action = sentence.action) {
        is FooterAction.SaveAll -> {
            // Only offered while some chip is still idle and unsaved.
            if (action.chips.any { it.saveState == SaveState.Idle && !it.isSaved }) {
                FooterButton(
                    text = "\u0630\u062e\u06cc\u0631\u0647\u200c\u06cc \u0647\u0645\u0647\u200c\u06cc \u0639\u0628\u0627\u0631\u062a\u200c\u0647\u0627",
                    icon = SheetIcons.saveAll,
                    loading = action.saving,
                    onClick = viewModel::saveAll,
                )
            }
        }
        is FooterAction.Paywall -> FooterButton(
            text = "\u062f\u06cc\u062f\u0646 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0648\u06cc\u0698\u0647",
            icon = SheetIcons.premium,
            onClick = viewModel::paywall,
        )
        FooterAction.Login -> FooterButton(
            text = "\u0648\u0631\u0648\u062f \u0628\u0647 \u0648\u06cc\u0648\u0627",
            onClick = viewModel::login,
        )
        FooterAction.None -> {}
    }
}

// Replaces ASCII digits with Extended Arabic-Indic (Persian) digits.
private fun toPersianDigits(value: Int): String =
    value.toString().map { character ->
        if (character.code in 48..57) (character.code + 1728).toChar() else character
    }.joinToString("")

@Composable
private fun Footer(content: @Composable ColumnScope.() -> Unit) {
    // Read the colour here because `c` is a composable getter, and the drawBehind lambda runs
    // outside composition, where it cannot be called.
    val dividerColor = c.divider
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind {
                // Thin divider along the top edge.
                drawLine(
                    color = dividerColor,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, 0f),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            .padding(
                start = SheetSpacing.edge,
                top = SheetSpacing.top,
                end = SheetSpacing.edge,
                bottom = SheetSpacing.edge,
            ),
        verticalArrangement = Arrangement.spacedBy(SheetSpacing.gap),
        content = content,
    )
}

// Whether the current sheet state has anything to show in the footer.
private fun hasFooter(state: SheetState): Boolean {
    // Mirrors SentenceFooter: a sentence with no message, not loading, and action None renders
    // nothing.
    if (state is SheetState.Sentence) {
        val sentence = state.sentence
        if (!sentence.isLoading && sentence.message == null) {
            val action = sentence.action
            if (action != FooterAction.None) {
                if (action !is FooterAction.SaveAll) {
                    return true
                }
                // Uses the same idle-and-unsaved predicate as the SaveAll branch in
                // SentenceFooter, so an empty footer is never shown; keep the two in sync.
                return action.chips.any { it.saveState == SaveState.Idle && !it.isSaved }
            }
            return false
        }
        // A loading spinner or a message always gives SentenceFooter something to render, whatever
        // the action.
        return true
    }
    if (state is SheetState.Word) {
        // A word footer is hidden only while the word is loading.
        return state.word.status != WordStatus.Loading
    }
    // Every other sheet state always gets a footer.
    return true
}
