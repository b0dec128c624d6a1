package expo.modules.video

import expo.modules.video.managers.VideoManager

class AppForegroundedAction : () -> Unit {
  override operator fun invoke() = onAppForegrounded()

  /**
   * Returns nothing; any exception from VideoManager.onAppForegrounded() reaches the caller.
   */
  fun onAppForegrounded() {
    VideoManager.onAppForegrounded()
  }
}
