/*
 * Channel failure callback that takes a throwable and does nothing with it.
 */
package app.session

internal object ChannelFailureNoOp : (Throwable) -> Unit {
    override fun invoke(error: Throwable) = Unit
}
