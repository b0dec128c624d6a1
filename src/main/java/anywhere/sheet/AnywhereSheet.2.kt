package anywhere.sheet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.dictionary.LeitnerStatus
import app.dictionary.LexicalUi
import expo.modules.viwaanywhere.AiState
import expo.modules.viwaanywhere.AnywhereViewModel

// Members used here but declared elsewhere in this file:
//   private val statusLabels: List<Pair<*, String>>
//   private fun wordBlock(viewModel: AnywhereViewModel, state: LexicalUi)
//   private fun renderNoteCard(mascot: Mascot, title: String, body: String, flag: Boolean = ...)
//   private fun showMeaning(entry: LexicalEntry)
//   private fun aiWait(task: WriteTask? = ..., blocked: Boolean = ...)
//   private fun showExampleCard(entry: LexicalEntry, text: String)
//   private fun ExplainBlock(viewModel: AnywhereViewModel, state: LexicalUi)
//   private fun defaultAnywhereTokens(): AnywhereTokens
//   fun getAnywhereTokens(): AnywhereTokens
//   private fun persianDayLabel(days: Int?): String?

private val LocalAnywhereTokens = staticCompositionLocalOf { defaultAnywhereTokens() }

/**
 * Card that shows the word's Leitner progress: one bar per entry in statusLabels, plus an optional
 * next-review caption.
 */
@Composable
internal fun LeitnerBox(
    status: LeitnerStatus,
) {
    // indexOfFirst gives -1 when the branch is not in statusLabels; coercing to 0 then highlights
    // the first box and marks none as done. For example, with four labels and an unknown branch,
    // box 0 gets the accent colour and boxes 1 to 3 stay inactive.
    val active = statusLabels.indexOfFirst { it.first == status.branch }.coerceAtLeast(0)
    Column(
        verticalArrangement = Arrangement.spacedBy(AnywhereSpacing.itemGap),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AnywhereShapes.radius))
            .background(getAnywhereTokens().surface)
            .border(1.dp, getAnywhereTokens().outline, RoundedCornerShape(AnywhereShapes.radius))
            .padding(AnywhereSpacing.cardPadding),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AnywhereSpacing.itemGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(getAnywhereTokens().iconBackground),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    AnywhereIcons.leitnerBox,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = getAnywhereTokens().iconTint,
                )
            }
            Text(
                "\u062a\u0648 \u062c\u0639\u0628\u0647\u200c\u06cc \u0644\u0627\u06cc\u062a\u0646\u0631\u062a \u0647\u0633\u062a",
                color = getAnywhereTokens().textPrimary,
                style = AnywhereTypography.title,
            )
            // The weighted spacer pushes the next-review caption to the end of the row.
            Spacer(Modifier.weight(1f))
            val nextReview = persianDayLabel(status.daysToReview)
            // The caption is left out whenever persianDayLabel returns null.
            if (nextReview != null) {
                Text(
                    "\u0645\u0631\u0648\u0631 \u0628\u0639\u062f\u06cc: " + nextReview,
                    color = getAnywhereTokens().textSecondary,
                    style = AnywhereTypography.caption,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Every label column gets an equal share of the row width, whatever the text length.
            statusLabels.forEachIndexed { index, (_, label) ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.weight(1f),
                ) {
                    // Boxes before the current one count as done, the current one is highlighted.
                    val color = when {
                        index < active -> getAnywhereTokens().success
                        index == active -> getAnywhereTokens().accent
                        else -> getAnywhereTokens().inactive
                    }
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(5.dp)
                            .clip(CircleShape)
                            .background(color),
                    )
                    Text(
                        label,
                        color = if (index == active) getAnywhereTokens().textPrimary else getAnywhereTokens().textSecondary,
                        textAlign = TextAlign.Center,
                        style = AnywhereTypography.caption.copy(
                            fontWeight = if (index == active) FontWeight.Bold else FontWeight.Normal,
                        ),
                    )
                }
            }
        }
    }
}

@Composable
private fun TextLink(
    text: String,
    color: Color = getAnywhereTokens().link,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The clip comes before clickable so the press ripple keeps the rounded corners. The padding
    // comes after it so the 6.dp margin is part of the touch area.
    Text(
        text,
        color = color,
        style = AnywhereTypography.link,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(6.dp),
    )
}

@Composable
private fun LexicalBody(viewModel: AnywhereViewModel, state: LexicalUi) {
    // The word block is shown whether or not an entry exists.
    wordBlock(viewModel, state)
    val entry = state.entry
    if (entry == null) {
        // Reached only when the word has no dictionary entry; the card depends on the AI state.
        when (state.aiBlocked) {
            AiState.Blocked -> renderNoteCard(
                Mascot.Wink,
                "\u0627\u06cc\u0646 \u06cc\u06a9\u06cc \u062a\u0648 \u062f\u06cc\u06a9\u0634\u0646\u0631\u06cc \u0646\u06cc\u0633\u062a",
                "\u0628\u0631\u0627\u06cc \u0645\u0639\u0646\u06cc\u200c\u0627\u0634 \u0627\u0632 \u0627\u0633\u062a\u0627\u062f \u0647\u0648\u0634\u0645\u0646\u062f\u060c \u0648\u0627\u0631\u062f \u0648\u06cc\u0648\u0627 \u0634\u0648.",
            )
            AiState.Waiting -> renderNoteCard(
                Mascot.Sleepy,
                "\u0627\u0633\u062a\u0627\u062f \u0647\u0648\u0634\u0645\u0646\u062f \u0627\u0645\u0631\u0648\u0632 \u062d\u0633\u0627\u0628\u06cc \u06a9\u0627\u0631 \u06a9\u0631\u062f\u0647",
                "\u0627\u06cc\u0646 \u06cc\u06a9\u06cc \u062a\u0648 \u062f\u06cc\u06a9\u0634\u0646\u0631\u06cc \u0646\u06cc\u0633\u062a. \u0641\u0631\u062f\u0627 \u062f\u0648\u0628\u0627\u0631\u0647 \u0633\u0631\u062d\u0627\u0644\u0647\u061b \u0628\u0627 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0648\u06cc\u0698\u0647 \u0633\u0642\u0641\u06cc \u0646\u06cc\u0633\u062a.",
                true,
            )
            else -> if (viewModel.isLoading()) {
                aiWait()
            }
        }
        // The early return means entry is non-null from here on, which the calls below rely on.
        return
    }

    // Meaning, explanation and example appear in this order, and only when an entry exists.
    showMeaning(entry)
    ExplainBlock(viewModel, state)
    showExampleCard(entry, state.explain)
}
