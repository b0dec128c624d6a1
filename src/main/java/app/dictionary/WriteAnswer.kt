/*
 * Pairs a result string and its notes with Persian and unchanged flags.
 */
package app.dictionary

data class WriteAnswer(
  val persian: Boolean,
  val result: String,
  val unchanged: Boolean,
  val notes: List<NoteItem>,
)
