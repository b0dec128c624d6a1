/*
 * Resolves the sheet's offset in one of two ways. Past a 96 dp threshold it calls dismiss with the
 * scope, both animatables and the controller. Otherwise it creates a fresh Animatable starting at
 * the current offset and tweens it to 0 over 160 ms, writing each frame back into the shared
 * offset state.
 */
package anywhere.sheet

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import expo.modules.viwaanywhere.AnywhereController
import kotlinx.coroutines.CoroutineScope

suspend fun startAnimation(
    density: Density,
    viewModel: AnywhereController,
    animatable: Animatable<Float, AnimationVector1D>,
    otherAnimatable: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    offset: MutableFloatState
) {
    // The threshold is converted to pixels with the given density. At density 2.0, an offset above
    // 192 px dismisses, while exactly 192 px returns to 0.
    if (offset.floatValue > with(density) { 96.dp.toPx() }) {
        // 超过阈值时关闭
        dismiss(scope, animatable, otherAnimatable, viewModel)
    } else {
        // 返回到0的动画
        Animatable(offset.floatValue).animateTo(
            0f,
            animationSpec = tween(160)
        ) {
            // Each frame's value is copied into offset, so readers of that state see it fall
            // toward 0. The suspend call returns once the tween finishes.
            offset.floatValue = this.value
        }
    }
}
