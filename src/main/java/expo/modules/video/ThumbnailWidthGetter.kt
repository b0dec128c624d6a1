/*
 * Invoke returns width of the VideoThumbnail cast from the first element.
 */
package expo.modules.video

class ThumbnailWidthGetter : (Array<Any>) -> Any? {
  override operator fun invoke(it: Array<Any>) = getThumbnailWidth(it)

  fun getThumbnailWidth(it: Array<Any>): Any? {
    return (it[0] as VideoThumbnail).width
  }
}
