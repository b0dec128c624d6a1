/*
 * Default list handler, passed by reference, that drops every list it receives.
 */
package app.session

internal object ListDropNoOp {
    fun handle(items: List<Any>) = Unit
}
