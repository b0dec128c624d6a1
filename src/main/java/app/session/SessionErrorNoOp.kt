/*
 * Default session error callback that swallows any throwable passed to it.
 */
package app.session

internal object SessionErrorNoOp : (Throwable) -> Unit {
    override fun invoke(error: Throwable) = Unit
}
