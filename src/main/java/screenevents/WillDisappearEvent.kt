package screenevents

import eventtypes.NamedEventType

class WillDisappearEvent(viewTag: Int, surfaceId: Int) :
  ScreenEvent(viewTag, surfaceId, "topWillDisappear", "onWillDisappear") {

  /**
   * These names must match the strings passed to ScreenEvent above.
   */
  companion object WillDisappearEventSpec : NamedEventType {
    override fun getRegistrationName(): String = "onWillDisappear"

    override fun getEventName(): String = "topWillDisappear"
  }
}
