/*
 * Holds mutable list and error callbacks, each defaulting to a no-op.
 */
package app.session

class ListHandlers {
    var listHandler: (List<Any>) -> Unit = ListDropNoOp::handle
    var errorHandler: (Throwable) -> Unit = ListErrorNoOp
}
