/*
 * Screen event named "topWillAppear" and registered as "onWillAppear"; the companion returns the
 * same names without needing an instance.
 */
package screenevents

import com.swmansion.rnscreens.gamma.common.NamingAwareEventType

class WillAppearEvent(viewTag: Int, surfaceId: Int) :
  ScreenEvent(viewTag, surfaceId, "topWillAppear", "onWillAppear") {

  companion object WillAppearEventSpec : NamingAwareEventType {
    override fun getEventRegistrationName(): String = "onWillAppear"

    override fun getEventName(): String = "topWillAppear"
  }
}
