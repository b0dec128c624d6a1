/*
 * Wraps a call to dismiss in a zero-argument function object. It holds the coroutine scope, both
 * animatables and the controller, so a caller can run dismiss later without passing those values.
 */
package anywhere.sheet

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import expo.modules.viwaanywhere.AnywhereController
import kotlinx.coroutines.CoroutineScope

/**
 * Because it implements () -> Unit, an instance can be passed anywhere a plain callback lambda is
 * expected.
 */
class DismissSheetAction(
    private val scope: CoroutineScope,
    private val backdropAlpha: Animatable<Float, AnimationVector1D>,
    private val sheetSlide: Animatable<Float, AnimationVector1D>,
    private val viewModel: AnywhereController
) : () -> Unit {
    override fun invoke() {
        dismiss(scope, backdropAlpha, sheetSlide, viewModel)
    }
}
