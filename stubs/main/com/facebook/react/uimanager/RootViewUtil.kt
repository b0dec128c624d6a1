// Stand-in for React Native's RootViewUtil (RN's classes need its native library): the root a view
// is mounted under. No React root view is here; the top of the view's window stands for it.
package com.facebook.react.uimanager

import android.view.View
import android.view.ViewParent

object RootViewUtil {
  @JvmStatic
  fun getRootView(reactView: View): ViewParent? {
    var parent = reactView.parent ?: return null
    while (parent.parent is View) parent = parent.parent
    return parent
  }
}
