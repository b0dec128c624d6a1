/*
 * Only onAction must be implemented; the other callbacks do nothing, and handleResponse returns
 * false.
 */
package app.callback

import app.request.LocalModelSupport
import app.request.RequestAction
import android.os.Bundle

interface RequestCallback {
    fun onCancel() {}
    fun onAction(request: RequestAction)
    fun onExtras(extras: Bundle) {}

    fun handleResponse(response: LocalModelSupport): Boolean = false
}
