package anywhere.sheet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.dictionary.ChipUi

/**
 * With no provider above it, this defaults to createDefaultStyle(). Being static, changing a
 * provided value recomposes everything that reads it.
 */
private val LocalAnywhereTokens = staticCompositionLocalOf { createDefaultStyle() }

@Composable
private fun phraseChip(
    chip: ChipUi,
    status: Boolean = true,
    onClick: () -> Unit
) {
    // Kind-specific colors; each one falls back to the sheet's default chip color
    val colors = sheetColorsFor(chip.phrase.kind, anywhereTokens())
    val content = colors?.first ?: anywhereTokens().phraseChipText()
    val container = colors?.second ?: anywhereTokens().phraseChip()
    // A null result from sheetColorsFor makes all three colors fall back together.
    val stroke = colors?.third ?: anywhereTokens().chipStroke()

    // Order matters: clip comes before background so the fill follows the rounded shape, and
    // padding comes after border so the content sits inside the stroke.
    Row(
        modifier = Modifier
            .widthIn(max = 300.dp)
            .clip(RoundedCornerShape(AnywhereRadii.chip))
            .background(container)
            .border(1.dp, stroke, RoundedCornerShape(AnywhereRadii.chip))
            .padding(start = 10.dp, top = 5.dp, end = 6.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(AnywhereSpacing.chipGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With fill = false the column only takes the width its text needs. Long text still
        // shrinks within the 300.dp cap, so the add button keeps its space.
        Column(modifier = Modifier.weight(1f, fill = false)) {
            contentLtr {
                Text(
                    text = chip.phrase.text,
                    style = AnywhereTypography.chipText,
                    color = content,
                )
            }

            // The detail line appears only when status is true, which is the default.
            if (status) {
                Text(
                    text = chip.phrase.detail,
                    style = AnywhereTypography.chipDetail,
                    color = anywhereTokens().chipCheck(),
                )
            }
        }

        addButton(saveState = chip.saveState, onAdd = onClick)
    }
}

@Composable
private fun primaryButton(
    text: String,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
    onClick: () -> Unit
) {
    // Only a disabled button is dimmed. While loading, clicks are blocked but the button keeps
    // full opacity, and clip comes before clickable so the ripple stays rounded.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(AnywhereSizes.buttonHeight)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(RoundedCornerShape(AnywhereRadii.button))
            .background(anywhereTokens().primary())
            .clickable(
                enabled = enabled && !loading,
                role = Role.Button,
                onClick = onClick,
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner replaces both icon and text. The fixed height stops the button resizing.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = anywhereTokens().onPrimary(),
                strokeWidth = 2.dp,
            )
        } else {
            // The icon has no content description, so the text beside it is the accessible label.
            if (icon != null) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = anywhereTokens().onPrimary(),
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(8.dp))
            }
            Text(
                text = text,
                style = AnywhereTypography.button,
                color = anywhereTokens().onPrimary(),
            )
        }
    }
}
