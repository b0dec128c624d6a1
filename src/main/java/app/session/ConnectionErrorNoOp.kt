/*
 * Default connection error callback that swallows the throwable without doing anything.
 */
package app.session

internal object ConnectionErrorNoOp : (Throwable) -> Unit {
    override fun invoke(error: Throwable) = Unit
}
