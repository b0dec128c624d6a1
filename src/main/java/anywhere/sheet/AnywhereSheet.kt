package anywhere.sheet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dictionary.ExerciseKind

/**
 * A static local recomposes the whole subtree when its provided value changes; readers with no
 * provider get defaultAnywhereColors().
 */
private val LocalAnywhereColors = staticCompositionLocalOf { defaultAnywhereColors() }

private val statusLabels = listOf(
    "new"      to "جدید",
    "learning" to "در حال یادگیری",
    "review"   to "مرور",
    "mastered" to "مسلط",
)

@Composable
private fun Header(title: String?, onOpen: () -> Unit, onClose: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(
            start = PaddingTokens.sectionHeaderH,
            end = PaddingTokens.sectionHeaderH,
            bottom = PaddingTokens.sectionHeaderV,
        ),
        horizontalArrangement = Arrangement.spacedBy(PaddingTokens.sheetHeaderGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(AppIcons.Logo, contentDescription = null, modifier = Modifier.size(14.dp), tint = anywhereColors().accent)
            Text("ویوا", color = anywhereColors().accent, style = TextStyles.SheetTitle)
        }
        if (title != null) {
            // A long title is cut to one ellipsized line so it cannot squeeze the controls off the
            // row.
            Text("از $title", color = anywhereColors().textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis, style = TextStyles.BodyMutedSmall)
        }
        // This weighted spacer pushes the open and close controls to the end edge; spacedBy still
        // adds gaps on both sides of it.
        Spacer(Modifier.weight(1f))
        // Clip comes before clickable so the ripple is rounded, and padding comes after it so the
        // padded area is also tappable.
        Row(
            modifier = Modifier.clip(RoundedCornerShape(8.dp))
                .clickable(role = Role.Button, onClick = onOpen)
                .padding(horizontal = 2.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("باز کردن در ویوا", color = anywhereColors().textPrimary, style = TextStyles.SheetTitle)
            Icon(AppIcons.OpenExternal, contentDescription = null, modifier = Modifier.size(13.dp), tint = anywhereColors().textPrimary)
        }
        // The clip precedes background and clickable, so both the fill and the ripple stay
        // circular.
        Box(
            Modifier.size(SizeTokens.sheetIconBtn).clip(CircleShape)
                .background(anywhereColors().buttonBackground)
                .clickable(role = Role.Button, onClick = onClose),
            contentAlignment = Alignment.Center,
        ) {
            Icon(AppIcons.Close, contentDescription = "بستن", modifier = Modifier.size(16.dp), tint = anywhereColors().textPrimary)
        }
    }
}

/** Display label for the given mode. */
private fun label(mode: ExerciseKind): String = when (mode) {
    ExerciseKind.Grammar    -> "چک گرامر"
    ExerciseKind.Improve    -> "نسخه\u200cی بهتر"
}

/** Pill-shaped tag; [tone] holds the text, background and border colors. */
@Composable
private fun Tag(label: String, tone: Triple<Color, Color, Color>? = null) {
    val shape = CircleShape
    val style = TextStyles.TagLabel
    // A null tone uses theme text and border colors over a transparent fill.
    val color = tone?.first ?: anywhereColors().textPrimary
    val bg = tone?.second ?: Color.Transparent
    val borderColor = tone?.third ?: anywhereColors().border
    Text(
        label,
        color      = color,
        style      = style,
        modifier   = Modifier
            .clip(shape)
            .background(bg)
            .border(1.dp, borderColor, shape)
            .padding(horizontal = 9.dp, vertical = 1.dp),
    )
}
