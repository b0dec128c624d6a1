/*
 * Shows a written answer as full-width text. When the ready state holds a diff, the marked-up
 * changes are shown; otherwise the plain result is shown.
 */
package anywhere.sheet

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import app.dictionary.WriteAnswer
import app.dictionary.ExerciseKind
import app.dictionary.WriteUi
import expo.modules.viwaanywhere.AnswerState

internal class WriteBodyContent(
    private val state: AnswerState,
    private val write: WriteAnswer,
    private val style: TextStyle,
    private val ui: WriteUi,
) {
    @Composable
    fun invoke() {
        // Only AnswerState.Ready is expected here; any other state makes this cast throw.
        val s = state as AnswerState.Ready
        // Cues are requested only for grammar tasks, and a null diff falls back to write.result as
        // unstyled text.
        Text(
            text = s.diff?.buildChanges(showCues = ui.task == ExerciseKind.Grammar) ?: AnnotatedString(write.result),
            modifier = Modifier.fillMaxWidth(),
            color = tokens.text,
            style = style,
        )
    }
}
