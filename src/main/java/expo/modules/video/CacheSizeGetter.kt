package expo.modules.video

import expo.modules.video.managers.VideoManager

class CacheSizeGetter : (Array<Any>) -> Any? {
  override operator fun invoke(it: Array<Any>) = getCurrentCacheSize(it)

  fun getCurrentCacheSize(it: Array<Any>): Any? {
    // Arguments are ignored; the size comes from VideoManager's cache, not it[0].
    return VideoManager.cache.getCurrentCacheSize()
  }
}
