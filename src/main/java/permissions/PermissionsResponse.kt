/*
 * Pairs a permission status with whether the user can be asked again. Equality, hashing and the
 * text form use both fields, so two responses with the same pair compare equal.
 */
package permissions

class PermissionsResponse(val status: PermissionsStatus, val canAskAgain: Boolean) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is PermissionsResponse) return false

    if (status != other.status) return false
    if (canAskAgain != other.canAskAgain) return false

    return true
  }

  override fun hashCode(): Int {
    var result = status.hashCode()
    // Combines the two field hashes with the usual multiplier of 31.
    result = 31 * result + canAskAgain.hashCode()
    return result
  }

  override fun toString(): String {
    return "PermissionsResponse(status=$status, canAskAgain=$canAskAgain)"
  }

  companion object
}
