package screenevents

import eventtypes.NamedEventType

class DidDisappearEvent(viewTag: Int, surfaceId: Int) :
  ScreenEvent(viewTag, surfaceId, "topDidDisappear", "onDidDisappear") {

  /**
   * These names must match the strings passed to ScreenEvent above.
   */
  companion object DidDisappearEventSpec : NamedEventType {
    override fun getRegistrationName(): String = "onDidDisappear"

    override fun getEventName(): String = "topDidDisappear"
  }
}
