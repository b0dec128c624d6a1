/*
 * Zero-argument callback used as the default channel finish action, which does nothing.
 */
package app.session

internal object ChannelFinishNoOp : () -> Unit {
    override fun invoke() {}
}
