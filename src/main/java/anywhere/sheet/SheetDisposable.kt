package anywhere.sheet

import O.W_2

class SheetDisposable : W_2 {
    override fun dispose() {
        // Null tells the listener no position is available anymore.
        ListenerHub.notifyBoxedListener(null)
    }
}
