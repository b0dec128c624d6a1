package anywhere.sheet

import expo.modules.viwaanywhere.AnywhereController

/**
 * Wraps receiver.onRetry() as a plain () -> Unit callback.
 */
internal class RetryFunction(private val receiver: AnywhereController) : () -> Unit {
    override fun invoke() = receiver.onRetry()
}
