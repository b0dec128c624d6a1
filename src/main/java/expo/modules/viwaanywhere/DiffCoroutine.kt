/*
 * Word-diffs the current input against the answer result; null past the token cap.
 */
package expo.modules.viwaanywhere

import app.dictionary.WriteAnswer

internal suspend fun AnywhereViewModel.diffAnswer(answer: WriteAnswer) =
  WordDiffer.diffWords(inputText, answer.result)
