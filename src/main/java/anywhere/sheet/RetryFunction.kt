package anywhere.sheet

import expo.modules.viwaanywhere.AnywhereController

/**
 * Wraps receiver.retry() as a plain () -> Unit callback.
 */
internal class RetryFunction(private val receiver: AnywhereController) : () -> Unit {
    override fun invoke() = receiver.retry()
}
