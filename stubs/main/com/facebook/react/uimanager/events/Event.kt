// Stand-in for React Native's Event (RN's classes need its native library): an event for a view
// (its surface and tag), with its name, payload and coalescing key, as the event dispatcher takes it.
package com.facebook.react.uimanager.events

import com.facebook.react.bridge.WritableMap

abstract class Event<T : Event<T>> protected constructor(val surfaceId: Int, val viewTag: Int) {
  abstract fun getEventName(): String

  open fun getEventData(): WritableMap? = null

  open fun getCoalescingKey(): Short = 0
}
