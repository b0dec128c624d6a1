/*
 * Default list error callback that receives a throwable and ignores it entirely.
 */
package app.session

internal object ListErrorNoOp : (Throwable) -> Unit {
    override fun invoke(error: Throwable) = Unit
}
