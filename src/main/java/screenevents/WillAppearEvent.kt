package screenevents

import eventtypes.NamedEventType

class WillAppearEvent(viewTag: Int, surfaceId: Int) :
  ScreenEvent(viewTag, surfaceId, "topWillAppear", "onWillAppear") {

  /**
   * These names must match the strings passed to ScreenEvent above.
   */
  companion object WillAppearEventSpec : NamedEventType {
    override fun getRegistrationName(): String = "onWillAppear"

    override fun getEventName(): String = "topWillAppear"
  }
}
