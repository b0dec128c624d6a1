package expo.modules.video

import expo.modules.video.managers.VideoManager

class ClearCacheAction : (Array<Any>) -> Unit {
  override operator fun invoke(it: Array<Any>) = clearCache(it)

  /**
   * The argument array is never read; VideoManager supplies the cache.
   */
  fun clearCache(it: Array<Any>) {
    VideoManager.cache.clear()
  }
}
