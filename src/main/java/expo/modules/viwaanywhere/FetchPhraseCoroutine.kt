/*
 * Looks a phrase up in the dictionary, ignoring local saved entries.
 */
package expo.modules.viwaanywhere

internal suspend fun AnywhereViewModel.fetchPhrase(phrase: String) = dictionary.lookup(phrase)
