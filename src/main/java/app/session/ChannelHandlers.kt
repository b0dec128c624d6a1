/*
 * Groups five replaceable channel callbacks. Each starts as a no-op object, so invoking any of
 * them before it is assigned has no effect.
 */
package app.session

import event.ChannelEvent

class ChannelHandlers {
    var eventHandler: (ChannelEvent) -> Unit = ChannelEventNoOp::handle
    var readyHandler: () -> Unit = ChannelReadyNoOp
    var errorHandler: (Throwable) -> Unit = ChannelErrorNoOp
    var finishHandler: () -> Unit = ChannelFinishNoOp
    var failureHandler: (Throwable) -> Unit = ChannelFailureNoOp
}
