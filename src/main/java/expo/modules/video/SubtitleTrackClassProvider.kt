package expo.modules.video

import expo.modules.video.records.SubtitleTrack
import kotlin.jvm.internal.Reflection

object SubtitleTrackClassProvider : () -> Any {
  /**
   * Each call passes SubtitleTrack's Java class to Reflection.typeOf; nothing is cached.
   */
  override operator fun invoke() = Reflection.typeOf(SubtitleTrack::class.java)
}
