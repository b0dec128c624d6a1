/*
 * Renders the optional notes beside a dictionary entry in a flow row: phonetic text, a
 * part-of-speech tag, a kind tag and an AI-source badge. Each piece is emitted only when its data
 * is present, so a null entry produces nothing. Every piece is aligned to the row's vertical
 * center.
 */
package anywhere.sheet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dictionary.LexicalEntry

internal class WordBlockNotes(private val entry: LexicalEntry?) {
    @Composable
    fun invoke(flowRow: FlowRowScope) {
        // Entering the FlowRowScope makes Modifier.align available, which the pieces below use to
        // center themselves vertically.
        with(flowRow) {
            // A null entry or a null phonetic skips this text without affecting the later pieces.
            entry?.phonetic?.let {
                Text(
                    text = it,
                    modifier = Modifier.align(Alignment.CenterVertically),
                    color = tokens.textSecondary,
                    style = TextStyles.captionTiny,
                )
            }
            entry?.pos?.let {
                // The Box carries the align modifier, so the Tag is centered in the row.
                Box(modifier = Modifier.align(Alignment.CenterVertically)) {
                    Tag(
                        label = it,
                    )
                }
            }

            // The kind tag appears only when typeLabel returns a label, and its tone is taken from
            // sheetColorsFor with the current tokens.
            typeLabel(entry?.kind)?.let {
                Box(modifier = Modifier.align(Alignment.CenterVertically)) {
                    Tag(
                        label = it,
                        tone = sheetColorsFor(entry?.kind, getAnywhereTokens()),
                    )
                }
            }
            // The null check comes first, so fromAi is read only on a real entry.
            if (entry != null && entry.fromAi) {
                Row(
                    modifier = Modifier.align(Alignment.CenterVertically),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Viw(
                        mood = Mood.Idle,
                        size = SizeTokens.iconTiny.value,
                    )
                    Text(
                        text = "از استاد هوشمند",
                        color = tokens.accent,
                        style = TextStyles.footnote,
                    )
                }
            }
        }
    }
}
