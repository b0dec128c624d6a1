package timing

/** A span of time in milliseconds, boxed as an object for JS. */
class TimeSpan private constructor(val milliseconds: Long) {
  companion object {
    fun box(milliseconds: Long) = TimeSpan(milliseconds)
  }
}
