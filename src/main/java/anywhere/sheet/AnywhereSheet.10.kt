package anywhere.sheet

import app.dictionary.EntryKind
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import expo.modules.viwaanywhere.TextProcessor

// Placeholder block whose opacity pulses while content is loading.
@Composable
private fun drawSkeleton(width: Dp, height: Dp) {
    val transition = rememberInfiniteTransition(label = "skeleton")
    // Reverse mode runs 0.5 to 1 and back, so one full pulse takes 2200 ms and opacity never drops
    // below half.
    val alpha by transition.animateFloat(
        initialValue = 0.5f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 1100), RepeatMode.Reverse),
        label = "pulse"
    )
    Box(
        Modifier
            .width(width)
            .height(height)
            .alpha(alpha)
            .clip(RoundedCornerShape(SheetDimens.cornerRadius))
            .background(anywhereColors().skeleton)
    )
}

private fun typeLabel(kind: EntryKind?): String? {
    // Only these three kinds get a label; other kinds and null return null.
    return when (kind) {
        EntryKind.Idiom -> "idiom"
        EntryKind.Phrasal -> "phrasal verb"
        EntryKind.Collocation -> "collocation"
        else -> { null }
    }
}

private fun persianDayLabel(integer: Int?): String? {
    // Null stays null; any other value but 0, 1 or 2, negatives included, takes the Eastern-digit
    // form.
    return when (integer) {
        null -> null
        0 -> "امروز"
        1 -> "فردا"
        2 -> "پس\u200cفردا"
        else -> "${TextProcessor.toEasternDigits(integer)} روز دیگه"
    }
}
