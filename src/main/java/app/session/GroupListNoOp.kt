/*
 * Default group list handler that accepts any list, including an empty one, and ignores it.
 */
package app.session

internal object GroupListNoOp {
    fun handle(groups: List<Any>) = Unit
}
