package anywhere.sheet

import O.x0_2
import U0.d_2
import U0.h_2
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import expo.modules.viwaanywhere.AnywhereController
import kotlinx.coroutines.CoroutineScope

suspend fun startAnimation(
    density: d_2,
    viewModel: AnywhereController,
    animatable: Animatable<Float, AnimationVector1D>,
    otherAnimatable: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    offset: x0_2
) {
    // Dragging farther than 96 dp closes the sheet; a shorter drag springs back to zero.
    if (reduceScreen(offset) > density.v1(h_2.r(96))) {
        // 超过阈值时关闭
        dismiss(scope, animatable, otherAnimatable, viewModel)
    } else {
        // 返回到0的动画
        Animatable(reduceScreen(offset)).animateTo(
            0f,
            animationSpec = tween(160)
        ) {
            // Runs every frame, writing the animated value back so the sheet follows it down to 0
            // over 160 ms.
            adjustScreenWeight(offset, this.value)
        }
    }
}
