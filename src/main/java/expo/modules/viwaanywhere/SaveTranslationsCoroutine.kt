/*
 * Saves the chosen chips one at a time as cards and stops at the first failure. It then either
 * shows an error or replaces uiState with a Saved entry that keeps the card ids and the previous
 * state.
 */
package expo.modules.viwaanywhere

import app.dictionary.ChipUi
import app.dictionary.SaveState
import app.dictionary.SentenceUi

internal suspend fun AnywhereViewModel.saveTranslations(
  chips: List<IndexedValue<ChipUi>>,
  sentence: SentenceUi,
) {
  val savedTranslations = ArrayList<Pair<String, String>>()
  var error: Exception? = null
  // Set before each attempt, so after a break it holds the failing chip's index.
  var failedIndex = 0
  for ((index, chip) in chips) {
    failedIndex = index
    setChipStatus(index, SaveState.Saving)
    try {
      val phrase = chip.phrase.text
      val draft = cardFor(chip, sentence.text)
      val cardId = saveCard(draft)
      savedTranslations.add(phrase to cardId)
      setChipStatus(index, SaveState.Saved)
    } catch (e: Exception) {
      error = e
      break
    }
  }
  // Only the chip that failed goes back to idle.
  if (error != null) setChipStatus(failedIndex, SaveState.Idle)
  val failure = error?.let(::toError)
  updateSentence { ui -> ui.clearResult() }
  // An empty chip list also ends here, with a null failure passed to errorMessage.
  if (failure != null || savedTranslations.isEmpty()) {
    updateSentence { ui -> ui.copy(saveError = errorMessage(failure)) }
    return
  }
  track(
    "anywhere_saved",
    "mode" to modeLabel,
    "kind" to "phrases",
    "count" to savedTranslations.size,
  )
  // With one card the label is its phrase; with three, for example, it is "3" in Eastern digits
  // plus a fixed suffix.
  val savedLabel =
    if (savedTranslations.size == 1) savedTranslations[0].first
    else "${TextProcessor.toEasternDigits(savedTranslations.size)} عبارت"
  // One saved card with no failure means chips held one entry, so chips.first() is that chip.
  val meaningFa =
    if (savedTranslations.size == 1) chips.first().value.phrase.meaningFa else "از همین جمله"
  uiState = (
    WordEntryState.Saved(
      label = savedLabel,
      fa = meaningFa,
      isEnglishLabel = savedTranslations.size == 1,
      cardIds = savedTranslations,
      previous = uiState,
    )
  )
}

/**
 * Clears savingAll only when the state is Ready.
 */
private fun SentenceUi.clearResult(): SentenceUi =
  (state as? ChipsState.Ready)?.let { copy(state = it.copy(savingAll = false)) } ?: this
