package app.dictionary

/** One correction of the write helper: what was written, what it became, and why (in Persian). */
data class NoteItem(val from: String, val to: String, val whyFa: String)
