/*
 * Holds read-only restore and failure callbacks bound to no-op handlers.
 */
package app.session

import android.os.Bundle

class RestoreHandlers {
    val restoreHandler: (Bundle) -> Unit = RestoreBundleNoOp::handle
    val failureHandler: (Exception) -> Unit = RestoreExceptionNoOp::handle
}
