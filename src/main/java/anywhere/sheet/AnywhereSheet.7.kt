package anywhere.sheet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import expo.modules.viwaanywhere.AnywhereViewModel
import expo.modules.viwaanywhere.UiAction
import app.dictionary.LexicalUi

/**
 * createDefaultStyle supplies the value when no provider is set. Because the local is static,
 * providing a new value recomposes the entire subtree below it.
 */
private val cachedContent = staticCompositionLocalOf { createDefaultStyle() }

/** بخش توضیح استاد هوشمند را بر اساس وضعیت توضیح نمایش می‌دهد. */
@Composable
private fun ExplainBlock(viewModel: AnywhereViewModel, s: LexicalUi) {
    // Binding the state to r lets the Result branch read its text, related and note fields
    // directly.
    when (val r = s.explain) {
        // Idle draws nothing.
        UiAction.Idle -> Unit
        // The whole row is a single button-role click target that starts the explanation.
        UiAction.Available -> Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable(role = Role.Button, onClick = viewModel::explainMore)
                .padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both icons have no content description, so screen readers announce only the row's
            // text.
            Icon(
                AppIcons.spark,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = getAnywhereTokens().gold,
            )
            Text(
                "توضیح بیشتر با استاد هوشمند",
                color = getAnywhereTokens().gold,
                style = TextStyles.label,
            )
            Icon(
                AppIcons.chevron,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = getAnywhereTokens().gold,
            )
        }
        // While loading, nothing is drawn unless showAiLoading is set, so this block can stay
        // empty until a result arrives.
        UiAction.Loading -> if (viewModel.showAiLoading) {
            aiWait()
        }
        UiAction.Login -> Column(verticalArrangement = Arrangement.spacedBy(PaddingTokens.section)) {
            viwCard(
                Mood.Wink,
                "برای توضیح استاد هوشمند وارد شو",
                "استاد هوشمند برای حساب‌های ویوا کار می‌کنه.",
            )
            TextLink("ورود به ویوا", getAnywhereTokens().gold, onClick = viewModel::login)
        }
        UiAction.Paywall -> Column(verticalArrangement = Arrangement.spacedBy(PaddingTokens.section)) {
            viwCard(
                Mood.Sleepy,
                "استاد هوشمند امروز حسابی کار کرده",
                "فردا دوباره سرحاله. با اشتراک ویژه سقفی در کار نیست.",
                true,
            )
            TextLink("دیدن اشتراک ویژه", getAnywhereTokens().gold, onClick = viewModel::paywall)
        }
        // Retrying after no answer calls the same explainMore action as the first request.
        UiAction.NoAnswer -> TextLink(
            "جواب نیامد. دوباره امتحان کنیم؟",
            getAnywhereTokens().gold,
            onClick = viewModel::explainMore,
        )
        is UiAction.Result -> AnywhereCard {
            showDivider()
            Text(
                r.text,
                style = TextStyles.body,
                color = getAnywhereTokens().textPrimary,
            )
            // The label is shown only when there are related meanings, so it never appears with an
            // empty list after it.
            if (r.related.isNotEmpty()) {
                Text(
                    "معانی دیگر: ${r.related.joinToString("، ")}",
                    style = TextStyles.bodySmall,
                    color = getAnywhereTokens().textSecondary,
                )
            }
            // The note box is drawn only when a note exists.
            r.note?.let { note ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(RadiusTokens.medium))
                        .background(getAnywhereTokens().surfaceHigh)
                        .padding(horizontal = PaddingTokens.medium, vertical = PaddingTokens.small),
                    contentAlignment = Alignment.TopStart,
                ) {
                    showDialogContent {
                        Text(
                            note,
                            style = TextStyles.bodySmall,
                            color = getAnywhereTokens().textSecondary,
                        )
                    }
                }
            }
        }
    }
}
