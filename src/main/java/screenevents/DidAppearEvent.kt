/*
 * Screen event named "topDidAppear" and registered as "onDidAppear"; the companion returns the
 * same names without needing an instance.
 */
package screenevents

import com.swmansion.rnscreens.gamma.common.NamingAwareEventType

class DidAppearEvent(viewTag: Int, surfaceId: Int) :
  ScreenEvent(viewTag, surfaceId, "topDidAppear", "onDidAppear") {

  companion object DidAppearEventSpec : NamingAwareEventType {
    override fun getEventRegistrationName(): String = "onDidAppear"

    override fun getEventName(): String = "topDidAppear"
  }
}
