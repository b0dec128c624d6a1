package app.dictionary

import expo.modules.viwaanywhere.SaveAction
import expo.modules.viwaanywhere.UiAction

/** A reactive dictionary card: the headword, its entry, and the explain and save actions. */
data class LexicalUi(
  val headword: String,
  /** Whether the headword is a phrase rather than a single word. */
  val isPhrase: Boolean,
  val entry: LexicalEntry?,
  val aiBlocked: UiAction? = null,
  val explain: UiAction,
  val save: SaveAction,
  val saveError: String? = null,
)
