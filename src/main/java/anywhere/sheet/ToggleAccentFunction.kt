/*
 * Wraps receiver.toggleAccent() as a plain () -> Unit callback.
 */
package anywhere.sheet

import expo.modules.viwaanywhere.AnywhereController

internal class ToggleAccentFunction(private val receiver: AnywhereController) : () -> Unit {
    override fun invoke() = receiver.toggleAccent()
}
