package event

/** What a session reports to SessionHandlers.eventHandler. */
class SessionEvent
