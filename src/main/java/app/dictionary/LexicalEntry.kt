package app.dictionary

/**
 * One entry to show: its phonetic, part of speech, kind, main meaning with alternatives,
 * and an optional example.
 *
 * [kind] may be null when the entry has not been classified.
 */
data class LexicalEntry(
  val phonetic: String?,
  val pos: String?,
  val kind: EntryKind?,
  val main: String,
  val alts: List<String>,
  val example: String?,
  /** The example's Persian rendering. */
  val exampleFa: String?,
  val exampleFromDictionary: Boolean,
  /** Whether the meaning came from the AI. */
  val fromAi: Boolean,
)
