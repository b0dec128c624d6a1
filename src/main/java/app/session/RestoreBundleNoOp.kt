/*
 * Default restore handler that takes an Android Bundle and does nothing with it.
 */
package app.session

import android.os.Bundle

internal object RestoreBundleNoOp {
    fun handle(b: Bundle) = Unit
}
