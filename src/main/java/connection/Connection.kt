package connection

/** A connection that can be closed and tells its state. */
interface Connection {
  fun disconnect()
  val state: ConnectionState
}
