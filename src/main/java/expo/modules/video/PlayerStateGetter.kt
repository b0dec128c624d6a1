/*
 * Invoke casts the array's first element to VideoPlayer and returns its state.
 */
package expo.modules.video

import expo.modules.video.player.VideoPlayer

class PlayerStateGetter : (Array<Any>) -> Any? {
  override operator fun invoke(it: Array<Any>) = getPlayerState(it)

  fun getPlayerState(it: Array<Any>): Any? {
    return (it[0] as VideoPlayer).state
  }
}
