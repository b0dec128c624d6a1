/*
 * Invoke returns source.value of the VideoPlayer cast from the array's first element.
 */
package expo.modules.video

import expo.modules.video.player.VideoPlayer

class PlayerSourceGetter : (Array<Any>) -> Any? {
  override operator fun invoke(it: Array<Any>) = getPlayerSource(it)

  fun getPlayerSource(it: Array<Any>): Any? {
    return (it[0] as VideoPlayer).source.value
  }
}
