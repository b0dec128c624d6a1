/*
 * The three values a Connection's state property can report.
 */
package connection

enum class ConnectionState { Disconnected, Connecting, Failed }
