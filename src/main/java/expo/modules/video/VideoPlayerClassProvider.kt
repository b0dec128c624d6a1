package expo.modules.video

import expo.modules.video.player.VideoPlayer
import kotlin.jvm.internal.Reflection

object VideoPlayerClassProvider : () -> Any {
  /**
   * Each call passes VideoPlayer's Java class to Reflection.nullableTypeOf; nothing is cached.
   */
  override operator fun invoke() = Reflection.nullableTypeOf(VideoPlayer::class.java)
}
