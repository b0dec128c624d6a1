package expo.modules.viwaanywhere

import app.dictionary.LexicalUi
import app.dictionary.SentenceUi
import app.dictionary.WriteUi

/**
 * State of the word slot.
 *
 *  - **Blank:** nothing selected.
 *  - **Lexical / Sentence / Write:** the matching card UI.
 *  - **FreeLimit:** the free limit was reached.
 *  - **Failed:** a failure, with the echoed text and whether it happened offline.
 *  - **NotEnglish:** the echoed text is not English.
 *  - **Saved:** a saved word with its translation, and the state to go back to in [previous].
 */
sealed interface WordEntryState {
    data object Blank : WordEntryState

    data class Lexical(val ui: LexicalUi) : WordEntryState

    data class Sentence(val ui: SentenceUi) : WordEntryState

    data class Write(val ui: WriteUi) : WordEntryState

    data object FreeLimit : WordEntryState

    /**
     * Two Failed states are equal when both echo and offline match.
     */
    data class Failed(val echo: String, val offline: Boolean) : WordEntryState

    /** The queried text is not English. */
    data class NotEnglish(val echo: String) : WordEntryState

    /**
     * previous holds a whole state, possibly another Saved, so going back restores it as stored;
     * equality also compares previous.
     */
    data class Saved(
        val label: String,
        val fa: String,
        val isEnglishLabel: Boolean,
        /** Ids of the cards created by the save. */
        val cardIds: List<Pair<String, String>>,
        /** The state to go back to. */
        val previous: WordEntryState,
    ) : WordEntryState
}
