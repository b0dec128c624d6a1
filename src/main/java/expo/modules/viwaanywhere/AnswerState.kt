package expo.modules.viwaanywhere

import app.dictionary.WriteAnswer

/**
 * State of the answer check.
 */
sealed interface AnswerState {
    data object Loading : AnswerState

    /**
     * diff is nullable apart from answer, so a Ready state may carry no diff.
     */
    data class Ready(
        val answer: WriteAnswer,
        /** Word diff for the answer, or null. */
        val diff: List<WordDiffer.Part>?,
    ) : AnswerState

    data object SignedOut : AnswerState

    data object Quota : AnswerState

    /** The text is too long to check. */
    data object TooLong : AnswerState
}
