/*
 * Invoke casts the array's first element to VideoPlayer and returns its flag.
 */
package expo.modules.video

import expo.modules.video.player.VideoPlayer

class PlayerFlagGetter : (Array<Any>) -> Any? {
  override operator fun invoke(it: Array<Any>) = getPlayerFlag(it)

  fun getPlayerFlag(it: Array<Any>): Any? {
    return (it[0] as VideoPlayer).flag
  }
}
