package anywhere.sheet

import O.x0_2
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

fun updateSheetPosition(
    view: View,
    location: IntArray,
    topPadding: Int,
    animatable: Animatable<Float, AnimationVector1D>,
    offset: x0_2
) {
    // With no positive offset, no position is reported.
    if (sheetOffset(offset) > 0f) {
        view.getLocationOnScreen(location)
        // The animatable scales the offset. For example, offset 200 at value 0.5 gives location +
        // padding - 100.
        val y = (location[0] + topPadding - sheetOffset(offset) + animatable.value * sheetOffset(offset)).toInt()
        ListenerHub.notifyBoxedListener(y)
    }
}
