// Stand-in for expo-video's VideoManager, the module's shared state: the players' cache, and the app
// coming to the foreground or going to the background, which players that play no media need not hear.
package expo.modules.video.managers

import expo.modules.video.VideoCache

object VideoManager {
  val cache = VideoCache()

  fun onAppForegrounded() {}

  fun onAppBackgrounded() {}
}
