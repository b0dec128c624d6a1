/*
 * Invoke casts the array's first element to VideoPlayer and returns its value.
 */
package expo.modules.video

import expo.modules.video.player.VideoPlayer

class PlayerValueGetter : (Array<Any>) -> Any? {
  override operator fun invoke(it: Array<Any>) = getPlayerValue(it)

  fun getPlayerValue(it: Array<Any>): Any? {
    return (it[0] as VideoPlayer).value
  }
}
