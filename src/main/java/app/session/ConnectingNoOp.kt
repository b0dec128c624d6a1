/*
 * Default connecting callback, which runs nothing when the connection starts connecting.
 */
package app.session

internal object ConnectingNoOp : () -> Unit {
    override fun invoke() {}
}
