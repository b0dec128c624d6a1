/*
 * Value holder: word, main string, alternatives, and nullable pos, phonetic, example.
 */
package app.dictionary

data class DictionaryEntry(
    val word: String,
    val pos: String?,
    val phonetic: String?,
    val main: String,
    val alts: List<String>,
    val example: String?,
)
