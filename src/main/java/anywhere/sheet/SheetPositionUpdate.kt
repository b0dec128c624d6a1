/*
 * Computes an integer screen position for the sheet and sends it to ListenerHub. It combines the
 * view's screen location and top padding with the offset, scaled by the animatable's current
 * value.
 */
package anywhere.sheet

import androidx.compose.runtime.MutableFloatState
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

fun updateSheetPosition(
    view: View,
    location: IntArray,
    topPadding: Int,
    animatable: Animatable<Float, AnimationVector1D>,
    offset: MutableFloatState
) {
    // When the offset is zero or negative, nothing is read and no listener is notified.
    if (offset.floatValue > 0f) {
        view.getLocationOnScreen(location)
        // For example, with location[0] = 0, topPadding = 24, offset = 100 and a value of 0.5, the
        // result is 0 + 24 - 100 + 50 = -26. At a value of 1 the offset cancels out. toInt
        // truncates toward zero.
        val y = (location[0] + topPadding - offset.floatValue + animatable.value * offset.floatValue).toInt()
        ListenerHub.notifyBoxedListener(y)
    }
}
