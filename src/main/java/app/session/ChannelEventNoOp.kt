/*
 * Default channel event handler, referenced as a function, that discards every event.
 */
package app.session

import event.ChannelEvent

internal object ChannelEventNoOp {
    fun handle(e: ChannelEvent) = Unit
}
