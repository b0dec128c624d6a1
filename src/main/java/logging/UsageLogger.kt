package logging

import android.util.Log

/** Logs, under the name of what was used, that it was called. */
object UsageLogger {
  fun log(name: String, level: LogLevel) {
    Log.println(level.priority, name, "$name was called")
  }
}
