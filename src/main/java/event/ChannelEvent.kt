package event

/** What a channel reports to ChannelHandlers.eventHandler. */
class ChannelEvent
