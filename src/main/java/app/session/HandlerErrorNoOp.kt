/*
 * Default error callback for a handler pair, which discards the given throwable.
 */
package app.session

internal object HandlerErrorNoOp : (Throwable) -> Unit {
    override fun invoke(error: Throwable) = Unit
}
