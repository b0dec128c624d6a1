package expo.modules.video

import timing.TimeSpan

class ThumbnailTimeMapper : (Array<Any>) -> Any? {
  override operator fun invoke(it: Array<Any>) = mapThumbnailTime(it)

  fun mapThumbnailTime(it: Array<Any>): Any? {
    // The cast throws unless it[0] is a VideoThumbnail; albumArt goes to TimeSpan.box.
    val thumbnail = it[0] as VideoThumbnail
    return TimeSpan.box(thumbnail.albumArt)
  }
}
