/*
 * Gathers the bubble's string resource IDs under short names. Each value is an Int ID, not text,
 * so it has to be resolved through a Context before it can be shown.
 */
package app.caption

import app.viwa.R

/** The bubble's strings (res/values/strings.xml). */
object StringRes {
  val captionPackReadyMessage = R.string.bubble_caption_pack_ready_message
  /**
   * Names ending in Status map to the resources ending in _status, and those ending in Message to
   * _message ones; noOfflinePack has one of each.
   */
  val captionsOffStatus = R.string.bubble_captions_off_status
  val captionsOnStatus = R.string.bubble_captions_on_status
  val captionsStoppedMessage = R.string.bubble_captions_stopped_message
  val captureFailedMessage = R.string.bubble_capture_failed_message
  val channelName = R.string.bubble_channel_name
  val drmBlockedMessage = R.string.bubble_drm_blocked_message
  val emptyLensMessage = R.string.bubble_empty_lens_message
  val loginRequiredMessage = R.string.bubble_login_required_message
  val longPressUnsupportedMessage = R.string.bubble_long_press_unsupported_message
  val needsLocalModelMessage = R.string.bubble_needs_local_model_message
  val noOfflinePackMessage = R.string.bubble_no_offline_pack_message
  val noOfflinePackStatus = R.string.bubble_no_offline_pack_status
  val noRecognizerMessage = R.string.bubble_no_recognizer_message
  val notificationText = R.string.bubble_notification_text
  val notificationTitle = R.string.bubble_notification_title
  val ocrEmptyMessage = R.string.bubble_ocr_empty_message
  val overlayPermissionMessage = R.string.bubble_overlay_permission_message
  val projectionDeniedMessage = R.string.bubble_projection_denied_message
  val projectionReadyMessage = R.string.bubble_projection_ready_message
  val stopActionLabel = R.string.bubble_stop_action_label
}
