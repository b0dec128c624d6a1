/*
 * Invoke returns height of the VideoThumbnail cast from the first element.
 */
package expo.modules.video

class ThumbnailHeightGetter : (Array<Any>) -> Any? {
  override operator fun invoke(it: Array<Any>) = getThumbnailHeight(it)

  fun getThumbnailHeight(it: Array<Any>): Any? {
    return (it[0] as VideoThumbnail).height
  }
}
