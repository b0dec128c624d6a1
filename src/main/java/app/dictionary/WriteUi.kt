/*
 * Holds a writing task's text, answer state and flags, with copied starting false.
 */
package app.dictionary

import expo.modules.viwaanywhere.AnswerState

data class WriteUi(
  val task: ExerciseKind,
  val text: String,
  val persian: Boolean,
  val canReplace: Boolean,
  val state: AnswerState,
  val copied: Boolean = false,
)
