package anywhere.sheet

import androidx.compose.runtime.Composable

/**
 * As a composable lambda, this can be passed wherever a text slot is expected.
 */
object IconDefaults {
    // Draws the given text as a thinking bubble
    val thinkingText: @Composable (String) -> Unit = { text ->
        ThinkingText.drawText(text)
    }
}
