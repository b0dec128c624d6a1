package expo.modules.video

class ThumbnailRequestedTimeGetter : (Array<Any>) -> Any? {
  override operator fun invoke(it: Array<Any>) = getThumbnailRequestedTime(it)

  fun getThumbnailRequestedTime(it: Array<Any>): Any? {
    // The cast throws unless it[0] is a VideoThumbnail; the Duration is returned boxed.
    return (it[0] as VideoThumbnail).requestedTime
  }
}
