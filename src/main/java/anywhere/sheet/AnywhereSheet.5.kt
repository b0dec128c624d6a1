package anywhere.sheet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import expo.modules.viwaanywhere.AnswerState
import expo.modules.viwaanywhere.AnywhereViewModel
import app.dictionary.LexicalEntry
import app.dictionary.WriteUi
import kotlinx.coroutines.delay

/**
 * With a static local, providing a new value recomposes the whole provided subtree. Without a
 * provider, readers get createDefaultStyle().
 */
private val LocalSheetColors = staticCompositionLocalOf { createDefaultStyle() }

@Composable
private fun ColumnScope.WriteFooter(
  viewModel: AnywhereViewModel,
  state: WriteUi,
  onClose: () -> Unit,
) {
  when (val answer = state.answer) {
    is AnswerState.Ready -> {
      // A finished result shows only the close button and returns early, so the auto-close effect
      // and the copy and replace buttons are never composed.
      if (answer.result.done) {
        outlineButton("\u0639\u0627\u0644\u06cc\u060c \u0628\u0633\u062a\u0646", onClose)
        return
      }
      // Closes the sheet shortly after the answer has been copied.
      LaunchedEffect(state.copied) {
        // The effect restarts whenever copied changes, so if it turns false within the 900 ms
        // wait, the pending close is cancelled and the sheet stays open.
        if (state.copied) {
          delay(900)
          onClose()
        }
      }
      // When replacing is possible it is the primary action and copy becomes secondary. Otherwise
      // copy is the only action, and its icon switches to Check once copied.
      if (state.canReplace) {
        PrimaryButton(
          "\u062c\u0627\u06cc\u06af\u0632\u06cc\u0646 \u06a9\u0646",
          SheetIcons.Check,
          onClick = viewModel::replaceWithAnswer,
        )
        outlineButton(
          if (state.copied) "\u06a9\u067e\u06cc \u0634\u062f" else "\u06a9\u067e\u06cc",
          viewModel::copyAnswer,
        )
      } else {
        PrimaryButton(
          if (!state.copied) "\u06a9\u067e\u06cc \u0645\u062a\u0646" else "\u06a9\u067e\u06cc \u0634\u062f",
          if (state.copied) SheetIcons.Check else SheetIcons.Copy,
          onClick = viewModel::copyAnswer,
        )
      }
    }
    AnswerState.Paywall -> PrimaryButton(
      "\u062f\u06cc\u062f\u0646 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0648\u06cc\u0698\u0647",
      SheetIcons.Premium,
      onClick = viewModel::paywall,
    )
    AnswerState.LoginRequired -> PrimaryButton(
      "\u0648\u0631\u0648\u062f \u0628\u0647 \u0648\u06cc\u0648\u0627",
      onClick = viewModel::login,
    )
    AnswerState.Error -> outlineButton("\u0628\u0627\u0634\u0647", onClose)
    // Idle shows no footer actions.
    AnswerState.Idle -> {}
  }
}

// Forces a left-to-right layout for its content.
@Composable
private fun Ltr(
  content: @Composable () -> Unit,
) {
  CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
    content()
  }
}

@Composable
private fun showMeaning(
  entry: LexicalEntry,
) {
  Column(verticalArrangement = Arrangement.spacedBy(SheetSpacing.small)) {
    val primary = entry.primaryMeaning()
    Text(
      text = primary,
      color = getAnywhereTokens().onSurface,
      style = PersianTypography.bodyLarge,
    )

    val alts = entry.alternativeMeanings()
    // With no alternatives, the second line is omitted rather than shown empty.
    if (alts.isNotEmpty()) {
      val joined = alts.joinToString("   •   ")
      Text(
        text = joined,
        color = getAnywhereTokens().onSurfaceVariant,
        style = PersianTypography.bodyMedium,
      )
    }
  }
}

@Composable
private fun Moment(
  kind: MomentKind,
  iconSize: Float,
  title: String,
  subtitle: String?,
  content: @Composable () -> Unit = {},
) {
  Column(
    modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.spacedBy(SheetSpacing.medium),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    MomentIcon(kind, iconSize)
    Text(
      text = title,
      color = getAnywhereTokens().onSurface,
      textAlign = TextAlign.Center,
      style = PersianTypography.titleMedium,
    )
    // A null subtitle adds no row, so no extra spacedBy gap appears.
    if (subtitle != null) {
      Text(
        text = subtitle,
        color = getAnywhereTokens().onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = PersianTypography.bodySmall,
      )
    }
    // Extra content always sits last, below the title and subtitle.
    content()
  }
}
