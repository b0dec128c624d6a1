package app.dictionary

/** One notable part of a translated sentence, with its kind and Persian meaning. */
data class SentencePhrase(val text: String, val kind: EntryKind, val meaningFa: String)
