package anywhere.sheet

import expo.modules.viwaanywhere.AnywhereController

/**
 * Wraps receiver.onPaywallTapped() as a plain () -> Unit callback.
 */
internal class PaywallFunction(private val receiver: AnywhereController) : () -> Unit {
    override fun invoke() = receiver.onPaywallTapped()
}
