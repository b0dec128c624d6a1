/*
 * Screen event named "topWillDisappear" and registered as "onWillDisappear"; the companion returns
 * the same names without needing an instance.
 */
package screenevents

import com.swmansion.rnscreens.gamma.common.NamingAwareEventType

class WillDisappearEvent(viewTag: Int, surfaceId: Int) :
  ScreenEvent(viewTag, surfaceId, "topWillDisappear", "onWillDisappear") {

  companion object WillDisappearEventSpec : NamingAwareEventType {
    override fun getEventRegistrationName(): String = "onWillDisappear"

    override fun getEventName(): String = "topWillDisappear"
  }
}
