package expo.modules.video

import expo.modules.video.managers.VideoManager

class AppBackgroundedAction : () -> Unit {
  override operator fun invoke() = onAppBackgrounded()

  /**
   * Returns nothing; any exception from VideoManager.onAppBackgrounded() reaches the caller.
   */
  fun onAppBackgrounded() {
    VideoManager.onAppBackgrounded()
  }
}
