package expo.modules.viwaanywhere

import app.dictionary.LeitnerStatus

/** Save state of the word card; Saved carries the word's Leitner status. */
sealed interface SaveAction {
  data object Idle : SaveAction
  data object Saving : SaveAction
  data object LoginRequired : SaveAction
  data class Saved(val status: LeitnerStatus) : SaveAction
}
