package connection

/** A connection that can be closed and tells its state. */
interface BubbleSupport {
  fun disconnect()
  val state: ConnectionState
}
