package app.dictionary

/** Save status of one chip. */
enum class SaveState { Idle, Saving, Saved }
