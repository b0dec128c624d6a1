/*
 * Immutable value pairing a token and user id with a premium flag.
 */
package app.dictionary

data class AnywhereSession(val token: String, val userId: String, val premium: Boolean)
