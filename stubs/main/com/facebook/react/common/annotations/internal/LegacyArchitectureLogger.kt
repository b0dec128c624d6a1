// Stand-in for React Native's LegacyArchitectureLogger and its log level: logs, under the name of the
// legacy-architecture class that was used, that it was called.
package com.facebook.react.common.annotations.internal

import android.util.Log

enum class LegacyArchitectureLogLevel(val priority: Int) { ERROR(Log.ERROR) }

object LegacyArchitectureLogger {
  fun assertLegacyArchitecture(name: String, logLevel: LegacyArchitectureLogLevel) {
    Log.println(logLevel.priority, name, "$name was called")
  }
}
