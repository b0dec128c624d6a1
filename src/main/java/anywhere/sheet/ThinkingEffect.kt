package anywhere.sheet

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Holds the state at true from the first down until the pointer goes up or is cancelled.
internal suspend fun AwaitPointerEventScope.ThinkingEffect(visible: MutableState<Boolean>) {
    // requireUnconsumed = false still shows the state when a child already consumed the down.
    awaitFirstDown(requireUnconsumed = false)
    visible.value = true
    // Up and cancel both end here, so the state always resets.
    waitForUpOrCancellation()
    visible.value = false
}
