package eventtypes

/** An event's name as dispatched and the prop name JS registers it under. */
interface NamedEventType {
  fun getRegistrationName(): String
  fun getEventName(): String
}
