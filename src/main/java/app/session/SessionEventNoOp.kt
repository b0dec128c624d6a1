/*
 * Default session event handler, referenced as a function, that discards each event.
 */
package app.session

import event.SessionEvent

internal object SessionEventNoOp {
    fun handle(event: SessionEvent) = Unit
}
