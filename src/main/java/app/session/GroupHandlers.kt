/*
 * Holds replaceable group list and error callbacks, both starting as no-ops.
 */
package app.session

class GroupHandlers {
    var listHandler: (List<Any>) -> Unit = GroupListNoOp::handle
    var errorHandler: (Throwable) -> Unit = GroupErrorNoOp
}
