/*
 * Every method only asserts legacy architecture through LegacyArchitectureLogger at ERROR level
 * under the same tag, and has no other effect.
 */
package layoutanimation

import android.view.View
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.annotations.internal.LegacyArchitectureLogLevel
import com.facebook.react.common.annotations.internal.LegacyArchitectureLogger

open class LayoutAnimationController {
    /**
     * configure ignores config and callback, and unlike the other methods it is not open, so
     * subclasses cannot override it.
     */
    fun configure(config: ReadableMap?, callback: Callback?) {
        LegacyArchitectureLogger.assertLegacyArchitecture("LayoutAnimationController", LegacyArchitectureLogLevel.ERROR)
    }

    open fun animateViewWithListener(view: View, listener: LayoutAnimationListener) {
        LegacyArchitectureLogger.assertLegacyArchitecture("LayoutAnimationController", LegacyArchitectureLogLevel.ERROR)
    }

    open fun animateLayoutUpdate(view: View, left: Int, top: Int, right: Int, bottom: Int) {
        LegacyArchitectureLogger.assertLegacyArchitecture("LayoutAnimationController", LegacyArchitectureLogLevel.ERROR)
    }

    open fun isAnimating(view: View?): Boolean {
        LegacyArchitectureLogger.assertLegacyArchitecture("LayoutAnimationController", LegacyArchitectureLogLevel.ERROR)
        // Reports no animation for any view, including null.
        return false
    }

    open fun reset() {
        LegacyArchitectureLogger.assertLegacyArchitecture("LayoutAnimationController", LegacyArchitectureLogLevel.ERROR)
    }
}
