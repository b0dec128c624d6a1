/*
 * Screen event named "topDidDisappear" and registered as "onDidDisappear"; the companion returns
 * the same names without needing an instance.
 */
package screenevents

import com.swmansion.rnscreens.gamma.common.NamingAwareEventType

class DidDisappearEvent(viewTag: Int, surfaceId: Int) :
  ScreenEvent(viewTag, surfaceId, "topDidDisappear", "onDidDisappear") {

  companion object DidDisappearEventSpec : NamingAwareEventType {
    override fun getEventRegistrationName(): String = "onDidDisappear"

    override fun getEventName(): String = "topDidDisappear"
  }
}
