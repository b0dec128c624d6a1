package expo.modules.viwaanywhere

import app.dictionary.ChipUi
import app.dictionary.DictionaryEntry

/**
 * State of the chips row.
 *  - **Loading:** still loading.
 *  - **Ready:** the translation with its chips.
 *  - **Quota:** the quota was reached; candidate words, the selected one and its entry.
 *  - **SignedOut:** the user is signed out.
 */
sealed interface ChipsState {
    data object Loading : ChipsState

    /**
     * savingAll defaults to false, so Ready(translation, chips) means no save is running.
     */
    data class Ready(
        val translation: String,
        val chips: List<ChipUi>,
        /** True while all chips are being saved. */
        val savingAll: Boolean = false,
    ) : ChipsState

    /**
     * With the defaults, no word is picked: selected and entry are null and saved is false.
     */
    data class Quota(
        val words: List<String>,
        val selected: String? = null,
        val entry: DictionaryEntry? = null,
        /** The selected word was saved. */
        val saved: Boolean = false,
    ) : ChipsState

    data object SignedOut : ChipsState
}
