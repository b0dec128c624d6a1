/*
 * Default channel ready callback, and invoking it has no effect at all.
 */
package app.session

internal object ChannelReadyNoOp : () -> Unit {
    override fun invoke() {}
}
