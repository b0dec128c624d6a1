/*
 * Default restore failure handler that accepts an exception and ignores it.
 */
package app.session

internal object RestoreExceptionNoOp {
    fun handle(e: Exception) = Unit
}
