package app.dictionary

/** A sentence's translation plus its key phrases. */
data class SentenceAnswer(val translation: String, val phrases: List<SentencePhrase>)
