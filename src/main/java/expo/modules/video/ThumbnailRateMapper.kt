package expo.modules.video

import timing.TimeSpan

class ThumbnailRateMapper : (Array<Any>) -> Any? {
  override operator fun invoke(it: Array<Any>) = mapThumbnailRate(it)

  fun mapThumbnailRate(it: Array<Any>): Any? {
    // The cast throws unless it[0] is a VideoThumbnail; title goes to TimeSpan.box.
    val thumbnail = it[0] as VideoThumbnail
    return TimeSpan.box(thumbnail.title)
  }
}
