/*
 * Default disconnected callback, and invoking it performs no action whatsoever.
 */
package app.session

internal object DisconnectedNoOp : () -> Unit {
    override fun invoke() {}
}
