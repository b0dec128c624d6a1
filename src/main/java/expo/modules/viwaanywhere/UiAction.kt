package expo.modules.viwaanywhere

/** State of the card's AI block ("explain more"). */
sealed interface UiAction {
  data object Idle : UiAction
  data object Available : UiAction
  data object Loading : UiAction
  data object Login : UiAction
  data object Paywall : UiAction
  data object NoAnswer : UiAction
  data class Result(val text: String, val related: List<String>, val note: String?) : UiAction
}
