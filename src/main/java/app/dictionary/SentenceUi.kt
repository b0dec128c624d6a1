package app.dictionary

import expo.modules.viwaanywhere.ChipsState

/** The reactive sentence card. */
data class SentenceUi(
  val text: String,
  val truncated: Boolean,
  val state: ChipsState,
  /** Whether the card should ask the user to log in. */
  val askLogin: Boolean = false,
  /** Error message shown when saving failed. */
  val saveError: String? = null,
)
