/*
 * Sorts API call failures into four sealed subclasses, so a when expression over ApiException can
 * match each case without an else branch.
 */
package expo.modules.viwaanywhere

/** Distinct failure cases of API calls. */
sealed class ApiException(message: String) : Exception(message) {
  class OfflineException(cause: Throwable) : ApiException("offline: ${cause.message}")
  /**
   * The status code stays readable as a property and is also written into the message.
   */
  class ServerException(val statusCode: Int) : ApiException("server $statusCode")
  class QuotaException : ApiException("quota")
  class SignedOutException : ApiException("signed out")
}
