// Stand-in for React Native's TouchTargetHelper (RN's classes need its native library): the tag (id)
// of the deepest visible view under a point given relative to the root.
package com.facebook.react.uimanager

import android.view.View
import android.view.ViewGroup

object TouchTargetHelper {
  @JvmStatic
  fun findTargetTagForTouch(eventX: Float, eventY: Float, viewGroup: ViewGroup): Int {
    var view: View = viewGroup
    var x = eventX
    var y = eventY
    while (view is ViewGroup) {
      val group = view
      val child = (group.childCount - 1 downTo 0).map { group.getChildAt(it) }.firstOrNull {
        it.visibility == View.VISIBLE && x >= it.left - group.scrollX && x < it.right - group.scrollX &&
          y >= it.top - group.scrollY && y < it.bottom - group.scrollY
      } ?: break
      x += group.scrollX - child.left
      y += group.scrollY - child.top
      view = child
    }
    return view.id
  }
}
