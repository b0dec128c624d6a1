/*
 * True when a local entry already exists for the phrase.
 */
package expo.modules.viwaanywhere

internal suspend fun AnywhereViewModel.hasSavedPhrase(phrase: String): Boolean =
  findLocalEntry(phrase) != null
