package screenevents

import eventtypes.NamedEventType

class DidAppearEvent(viewTag: Int, surfaceId: Int) :
  ScreenEvent(viewTag, surfaceId, "topDidAppear", "onDidAppear") {

  /**
   * These names must match the strings passed to ScreenEvent above.
   */
  companion object DidAppearEventSpec : NamedEventType {
    override fun getRegistrationName(): String = "onDidAppear"

    override fun getEventName(): String = "topDidAppear"
  }
}
