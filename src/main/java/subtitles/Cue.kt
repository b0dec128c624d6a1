package subtitles

// One subtitle cue: its time span in ms, its text and words, and whether it has phrases and a line
// meaning to open.
class Cue(
  val startMs: Long,
  val endMs: Long,
  val text: String,
  val tokens: Array<Token>,
  val hasPhrases: Boolean,
  val hasMeaning: Boolean,
)

// One word of a cue. kind 0 is a plain word; 1 a word of a phrase; 2 a target-vocabulary word.
// Words with the same groupId form a group that is joined into one pill while it is selected.
class Token(val text: String, val kind: Int, val groupId: String?)
