package expo.modules.video

import expo.modules.video.records.AudioTrack
import kotlin.jvm.internal.Reflection

object AudioTrackClassProvider : () -> Any {
  /**
   * Each call passes AudioTrack's Java class to Reflection.typeOf; nothing is cached.
   */
  override operator fun invoke() = Reflection.typeOf(AudioTrack::class.java)
}
