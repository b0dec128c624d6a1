/*
 * A permission's status: granted, denied, or still undetermined.
 */
package permissions

enum class PermissionsStatus { GRANTED, DENIED, UNDETERMINED }
