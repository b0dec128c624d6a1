/*
 * Pairs a sentence phrase with its save state; own defaults to false.
 */
package app.dictionary

data class ChipUi(
    val phrase: SentencePhrase,
    val status: SaveState,
    val own: Boolean = false,
)
