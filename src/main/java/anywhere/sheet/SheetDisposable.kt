/*
 * Compose effect result that, when disposed, sends null to the ListenerHub boxed listener.
 */
package anywhere.sheet

import androidx.compose.runtime.DisposableEffectResult


class SheetDisposable : DisposableEffectResult {
    override fun dispose() {
        ListenerHub.notifyBoxedListener(null)
    }
}
