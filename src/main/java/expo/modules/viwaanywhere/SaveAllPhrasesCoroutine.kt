/*
 * Undoes a saved entry by removing each phrase locally, deleting its flashcard, and returning
 * matching chips to Idle.
 */
package expo.modules.viwaanywhere

import app.dictionary.SaveState

internal suspend fun AnywhereViewModel.saveAllPhrases(entry: WordEntryState.Saved) {
  entry.cardIds.forEach { (phrase, cardId) ->
    AppStorage.removeSavedWord(app, TextProcessor.normalize(phrase))
    // A failed or skipped remote deletion does not stop the remaining phrases.
    runCatching { apiClient?.deleteFlashcard(cardId) }
  }
  val removed = entry.cardIds.map { it.first }.toSet()
  updateSentence { ui ->
    val ready = ui.state as? ChipsState.Ready ?: return@updateSentence ui
    ui.copy(
      state = ready.copy(
        chips = ready.chips.map { chip ->
          if (chip.phrase.text in removed) chip.copy(status = SaveState.Idle) else chip
        }
      )
    )
  }
}
