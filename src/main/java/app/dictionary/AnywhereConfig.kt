/*
 * Groups the API address and channel with an optional tunnel route preference.
 */
package app.dictionary

data class AnywhereConfig(
  val apiUrl: String,
  val channel: String,
  val tunnelUrl: String = "",
  val preferTunnel: Boolean = false,
  val preferredAt: Long = 0L,
)
