// Stand-in for expo-video's VideoCache, the players' media cache: the stand-in players play no media,
// so nothing is ever cached.
package expo.modules.video

class VideoCache {
  fun getCurrentCacheSize(): Long = 0L

  fun clear() {}
}
