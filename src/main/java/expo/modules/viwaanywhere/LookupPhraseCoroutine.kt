/*
 * Pairs the dictionary result with the local entry, which may be null.
 */
package expo.modules.viwaanywhere

internal suspend fun AnywhereViewModel.lookupPhrase(phrase: String) =
  dictionary.lookup(phrase) to findLocalEntry(phrase)
