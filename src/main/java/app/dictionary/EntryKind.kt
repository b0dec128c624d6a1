package app.dictionary

/** Kind of a phrase or entry, as the server types it. */
enum class EntryKind { Idiom, Phrasal, Collocation, Other }
