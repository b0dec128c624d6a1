package logging

import android.util.Log

enum class LogLevel(val priority: Int) { ERROR(Log.ERROR) }
