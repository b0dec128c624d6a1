package app.dictionary

/** The write helper's task, picked by the activity-alias that opened the sheet. */
enum class ExerciseKind(val modeName: String) {
  Improve("improve"),
  Grammar("grammar");

  /** The task name the write endpoint takes. */
  fun apiName(): String = modeName
}
