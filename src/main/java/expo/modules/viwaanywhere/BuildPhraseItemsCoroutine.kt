/*
 * Builds the chip list for a sentence answer: an optional selection chip first, then one Idle chip
 * per answer phrase.
 */
package expo.modules.viwaanywhere

import app.dictionary.ChipUi
import app.dictionary.SaveState
import app.dictionary.SentenceAnswer

internal suspend fun AnywhereViewModel.buildPhraseItems(
  cut: TextProcessor.TextCut,
  answer: SentenceAnswer,
): List<ChipUi> {
  val wordItem = selectionChip(cut, answer)
  val phraseItems = answer.phrases.map { phrase -> ChipUi(phrase = phrase, status = SaveState.Idle) }
  // Any chip whose phrase already has a local entry is marked Saved.
  return (listOfNotNull(wordItem) + phraseItems).map { item ->
    if (findLocalEntry(item.phrase.text) != null) item.copy(status = SaveState.Saved) else item
  }
}
