/*
 * Draws short text as a rounded, padded bubble, centered and colored from the tokens;
 * IconDefaults.thinkingText sends its text here.
 */
package anywhere.sheet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

object ThinkingText {
    @Composable
    fun drawText(text: String) {
        // Clip comes before background so the fill takes the rounded shape, and padding comes last
        // so it insets the text within the filled area.
        Text(
            text = text,
            modifier = Modifier
                .clip(RoundedCornerShape(Dimens.cornerRadius))
                .background(getAnywhereTokens().backgroundColor())
                .padding(horizontal = 12.dp, vertical = 6.dp),
            color = getAnywhereTokens().textColor(),
            textAlign = TextAlign.Center,
            style = TextStyles.footnote
        )
    }
}
