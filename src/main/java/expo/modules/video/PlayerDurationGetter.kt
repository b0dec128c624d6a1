/*
 * Invoke returns duration of the VideoPlayer cast from the array's first element.
 */
package expo.modules.video

import expo.modules.video.player.VideoPlayer

class PlayerDurationGetter : (Array<Any>) -> Any? {
  override operator fun invoke(it: Array<Any>) = getPlayerDuration(it)

  fun getPlayerDuration(it: Array<Any>): Any? {
    return (it[0] as VideoPlayer).duration
  }
}
