package expo.modules.video

import expo.modules.video.player.VideoPlayer
import kotlin.jvm.internal.Reflection

object VideoPlayerClassProvider : () -> Any {
  /**
   * Each call passes VideoPlayer's Java class to Reflection.n; nothing is cached.
   */
  override operator fun invoke() = Reflection.n(VideoPlayer::class.java)
}
