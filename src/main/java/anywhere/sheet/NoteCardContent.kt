/*
 * Renders a note as one line of styled text: the from value struck through and then, when present,
 * an arrow and the to value in semibold. Both parts go into a single annotated string shown by one
 * full-width Text.
 */
package anywhere.sheet

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import app.dictionary.NoteItem

internal class NoteCardContent(private val noteItem: NoteItem) {
    @Composable
    fun draw() {
        val annotated = buildAnnotatedString {
            withStyle(SpanStyle(color = getAnywhereTokens().primaryText(), textDecoration = TextDecoration.LineThrough)) {
                append(noteItem.from)
            }
            // An empty to value drops the arrow as well, leaving only the struck-through from
            // text.
            if (noteItem.to.isNotEmpty()) {
                append("  →  ")
                withStyle(SpanStyle(color = getAnywhereTokens().secondaryText(), fontWeight = FontWeight.SemiBold)) {
                    append(noteItem.to)
                }
            }
        }
        // The base color here reaches only the arrow, since the other two runs carry their own
        // span colors.
        Text(
            text = annotated,
            modifier = Modifier.fillMaxWidth(),
            color = getAnywhereTokens().textColor(),
            style = TextStyles.labelMedium
        )
    }
}
