package expo.modules.video

class ThumbnailActualTimeGetter : (Array<Any>) -> Any? {
  override operator fun invoke(it: Array<Any>) = getThumbnailActualTime(it)

  fun getThumbnailActualTime(it: Array<Any>): Any? {
    // The cast throws unless it[0] is a VideoThumbnail; the Duration is returned boxed.
    return (it[0] as VideoThumbnail).actualTime
  }
}
