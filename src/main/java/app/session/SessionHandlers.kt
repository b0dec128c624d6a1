/*
 * Holds read-only session event and error callbacks bound to no-op handlers.
 */
package app.session

import event.SessionEvent

class SessionHandlers {
    val eventHandler: (SessionEvent) -> Unit = SessionEventNoOp::handle
    val errorHandler: (Throwable) -> Unit = SessionErrorNoOp
}
