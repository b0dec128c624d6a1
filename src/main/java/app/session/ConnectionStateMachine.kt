/*
 * Tracks connection state through registered callbacks. Each on-method swaps in a wrapper that
 * sets state to Connecting, Failed or Disconnected before running the caller's block. Until blocks
 * are registered they are no-ops, so state stays Disconnected.
 */
package app.session

import connection.Connection
import connection.ConnectionState

class ConnectionStateMachine(
    disconnect: () -> Unit
) : Connection {
    private val disconnectAction: () -> Unit = disconnect

    /**
     * Runs only the injected action. State changes only when disconnectedBlock is invoked.
     */
    override fun disconnect() = disconnectAction()

    override var state: ConnectionState = ConnectionState.Disconnected
        private set

    var connectingBlock: () -> Unit = ConnectingNoOp
        private set

    fun onConnecting(block: () -> Unit) {
        connectingBlock = {
            state = ConnectionState.Connecting
            block()
        }
    }

    var errorBlock: (Throwable) -> Unit = ConnectionErrorNoOp
        private set

    fun onError(block: (Throwable) -> Unit) {
        errorBlock = {
            state = ConnectionState.Failed
            block(it)
        }
    }

    var disconnectedBlock: () -> Unit = DisconnectedNoOp
        private set

    fun onDisconnected(block: () -> Unit) {
        disconnectedBlock = {
            state = ConnectionState.Disconnected
            block()
        }
    }
}
