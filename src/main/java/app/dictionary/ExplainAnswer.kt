/*
 * Value holder: translation, meaning, other meanings, nullable kind and example.
 */
package app.dictionary

data class ExplainAnswer(
    val translation: String,
    val kind: EntryKind?,
    val meaning: String,
    val otherMeanings: List<String>,
    val example: String?,
)
