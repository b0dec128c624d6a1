package app.session

/**
 * Group errors are swallowed by default; nothing is rethrown.
 */
internal object GroupErrorNoOp : (Throwable) -> Unit {
    override fun invoke(p1: Throwable) = Unit
}
