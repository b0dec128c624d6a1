/*
 * Base for screen lifecycle events. Each subclass passes its event name and registration name,
 * which the getters return as given. Every event carries an empty payload and a coalescing key of
 * 0.
 */
package screenevents

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event
import com.swmansion.rnscreens.gamma.common.NamingAwareEventType

abstract class ScreenEvent(
  viewTag: Int,
  surfaceId: Int,
  private val name: String,
  private val registrationName: String
) : Event<ScreenEvent>(surfaceId, viewTag), NamingAwareEventType {

  override fun getEventRegistrationName(): String = registrationName

  override fun getEventName(): String = name

  /**
   * A new empty map is built on each call, so JavaScript handlers receive no fields.
   */
  override fun getEventData(): WritableMap = Arguments.createMap()

  override fun getCoalescingKey(): Short = 0
}
