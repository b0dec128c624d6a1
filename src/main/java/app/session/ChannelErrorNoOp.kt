/*
 * Callback that accepts any channel error and silently ignores it.
 */
package app.session

internal object ChannelErrorNoOp : (Throwable) -> Unit {
    override fun invoke(error: Throwable) = Unit
}
