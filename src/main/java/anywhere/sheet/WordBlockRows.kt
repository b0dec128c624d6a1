/*
 * Builds the headword row of a word block in a flow row: the headword, a round speaker button and
 * a US/UK accent pill. The speaker button asks the controller to speak the headword. The pill
 * reads viewModel.ukAccent to decide which label is highlighted, and toggles it through
 * ToggleAccentFunction. Everything is vertically centered in the row.
 */
package anywhere.sheet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.dictionary.LexicalUi
import expo.modules.viwaanywhere.AnywhereController

internal class WordBlockRows(
    private val word: LexicalUi,
    private val viewModel: AnywhereController,
) {

    /**
     * Despite its name, this only asks the controller to speak the headword and selects nothing.
     */
    private fun chooseWord(viewModel: AnywhereController, word: LexicalUi) = viewModel.speak(word.headword)

    @Composable
    fun invoke(flowRow: FlowRowScope) {
        // The FlowRowScope receiver supplies Modifier.align for vertical centering of each child.
        with(flowRow) {
            // Phrases use titleMedium and single words titleLarge, so longer phrase text takes
            // less room.
            Text(
                text = word.headword,
                modifier = Modifier.align(Alignment.CenterVertically),
                color = tokens.text,
                style = if (word.isPhrase) TextStyles.titleMedium else TextStyles.titleLarge,
            )
            // Clip comes before background and clickable, so the accent fill and the press
            // indication are both drawn inside the circle of iconButton size.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .size(SizeTokens.iconButton)
                    .clip(CircleShape)
                    .background(tokens.accentSoft)
                    .clickable(
                        role = Role.Button,
                    ) { chooseWord(viewModel, word) },
                contentAlignment = Alignment.Center,
            ) {
                // The content description gives screen readers a label for this icon-only button.
                Icon(
                    imageVector = AppIcons.volume,
                    contentDescription = "پخش تلفظ",
                    modifier = Modifier.size(18.dp),
                    tint = tokens.accent,
                )
            }
            // US / UK accent switch
            Row(
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .clip(CircleShape)
                    .border(1.dp, tokens.outline, CircleShape)
                    .clickable(
                        role = Role.Switch,
                        onClick = remember(viewModel) { ToggleAccentFunction(viewModel) },
                    ),
            ) {
                // ukAccent holds a single value, so exactly one of US and UK is highlighted.
                // For example, false highlights US.
                for ((label, isUk) in listOf("US" to false, "UK" to true)) {
                    // Neither label has its own click handler. A tap anywhere on the pill calls
                    // toggleAccent, so tapping the already highlighted side still flips the
                    // accent.
                    val selected = viewModel.ukAccent == isUk
                    Text(
                        text = label,
                        modifier = Modifier
                            .background(if (selected) tokens.selection else Color.Transparent)
                            .padding(horizontal = 8.dp, vertical = 1.dp),
                        color = if (selected) tokens.text else tokens.textMuted,
                        style = TextStyles.labelSmall,
                    )
                }
            }
        }
    }
}
