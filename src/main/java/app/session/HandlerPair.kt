/*
 * Pairs mutable disconnect and error callbacks that default to no-op objects.
 */
package app.session

class HandlerPair {
    var disconnectHandler: () -> Unit = HandlerDisconnectNoOp
    var errorHandler: (Throwable) -> Unit = HandlerErrorNoOp
}
