// Stand-in for React Native's NativeGestureUtil (RN's classes need its native library): tells the
// React root that a native view took over a touch, so JS touch handling is cancelled. No React root
// is here, so nothing needs telling.
package com.facebook.react.uimanager.events

import android.view.MotionEvent
import android.view.View

object NativeGestureUtil {
  @JvmStatic
  fun notifyNativeGestureStarted(view: View, event: MotionEvent) = Unit

  @JvmStatic
  fun notifyNativeGestureEnded(view: View, event: MotionEvent) = Unit
}
