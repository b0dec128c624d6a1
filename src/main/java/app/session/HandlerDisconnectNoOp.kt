/*
 * Default disconnect callback for a handler pair, which does nothing when invoked.
 */
package app.session

internal object HandlerDisconnectNoOp : () -> Unit {
    override fun invoke() {}
}
