package permissions

enum class PermissionStatus { GRANTED, DENIED, UNDETERMINED }
