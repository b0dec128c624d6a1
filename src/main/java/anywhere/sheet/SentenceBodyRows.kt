/*
 * Draws each word of a quota chips state as a tappable pill inside a flow row, and highlights the
 * word equal to the state's selected value. A tap only reports the word to the controller through
 * onWordTapped. The highlight is read from chips, which this object never changes, so a new
 * highlight needs a new ChipsState.
 */
package anywhere.sheet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import expo.modules.viwaanywhere.AnywhereController
import expo.modules.viwaanywhere.ChipsState

internal class SentenceBodyRows(
    private val chips: ChipsState,
    private val viewModel: AnywhereController,
) {

    /**
     * Forwards the tapped word unchanged and returns whatever onWordTapped returns.
     */
    private fun selectWord(viewModel: AnywhereController, word: String) = viewModel.onWordTapped(word)

    @Composable
    fun invoke(flowRow: FlowRowScope) {
        // invoke must only run while chips is ChipsState.Quota; any other state makes this cast
        // throw ClassCastException.
        val s = chips as ChipsState.Quota
        for (word in s.words) {
            // The match is by string equality, so duplicates highlight together; for example,
            // words [go, go, went] with selected "go" highlight the first two pills.
            val selected = word == s.selected
            // Padding comes last, so the 8 by 2 dp spacing sits inside the border and is part of
            // the tap target.
            Text(
                text = word,
                modifier = Modifier
                    .clip(RoundedCornerShape(SpacingTokens.tight))
                    .background(
                        color = if (selected) tokens.accentSoft else Color.Transparent,
                    )
                    .border(
                        width = 1.dp,
                        color = if (selected) tokens.accent
                        else tokens.border,
                        shape = RoundedCornerShape(SpacingTokens.tight),
                    )
                    .clickable(
                        role = Role.Button,
                    ) { selectWord(viewModel, word) }
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                color = tokens.text,
                style = TextStyles.labelMedium,
            )
        }
    }
}
