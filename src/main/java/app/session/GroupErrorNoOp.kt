/*
 * Default group error callback that ignores whatever throwable it receives.
 */
package app.session

internal object GroupErrorNoOp : (Throwable) -> Unit {
    override fun invoke(error: Throwable) = Unit
}
