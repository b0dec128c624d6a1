package layoutanimation

import android.view.View
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReadableMap
import logging.LogLevel
import logging.UsageLogger

/**
 * Every method only logs at ERROR level and performs no animation.
 */
open class LayoutAnimationController {
    fun configure(config: ReadableMap?, callback: Callback?) {
        UsageLogger.log("LayoutAnimationController", LogLevel.ERROR)
    }

    open fun animateViewWithListener(view: View, listener: BubbleSupport) {
        UsageLogger.log("LayoutAnimationController", LogLevel.ERROR)
    }

    open fun animateLayoutUpdate(view: View, left: Int, top: Int, right: Int, bottom: Int) {
        UsageLogger.log("LayoutAnimationController", LogLevel.ERROR)
    }

    /**
     * Always reports false, so callers never see a view as mid-animation.
     */
    open fun isAnimating(view: View?): Boolean {
        UsageLogger.log("LayoutAnimationController", LogLevel.ERROR)
        return false
    }

    open fun reset() {
        UsageLogger.log("LayoutAnimationController", LogLevel.ERROR)
    }
}
