/*
 * Packages a dismissal as a plain () -> Unit callback that keeps the scope, both animatables and
 * the controller, and hands them to dismiss on each call.
 */
package anywhere.sheet

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import expo.modules.viwaanywhere.AnywhereController
import kotlinx.coroutines.CoroutineScope

internal class DismissFunction(
    private val scope: CoroutineScope,
    private val scrimAlpha: Animatable<Float, AnimationVector1D>,
    private val sheetSlide: Animatable<Float, AnimationVector1D>,
    private val viewModel: AnywhereController,
) : () -> Unit {
    /**
     * The fields are read-only, so every call passes the same four objects.
     */
    override fun invoke() = dismiss(scope, scrimAlpha, sheetSlide, viewModel)
}
