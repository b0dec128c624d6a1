// Stand-in for expo-video's VideoPlayer (the player JS creates and hands to views as a prop) and the
// media player inside it: plays no media; its position runs on the clock while playing. What it
// reports to JS is set by whoever drives it.
package expo.modules.video.player

import android.os.SystemClock
import expo.modules.video.records.SubtitleTrack

class VideoPlayer {
  val player = Playback()
  var counter = 0
  var duration = 0.0
  var flag = false
  val source = Source()
  val state: String get() = if (player.isPlaying) "playing" else "paused"
  var track: SubtitleTrack? = null
  var value = 1.0

  class Source(var value: String? = null)

  class Playback {
    private var from = 0L
    private var since = 0L

    var isPlaying = false
      private set

    val currentPosition: Long
      get() = if (isPlaying) from + SystemClock.uptimeMillis() - since else from

    fun play() {
      if (isPlaying) return
      since = SystemClock.uptimeMillis(); isPlaying = true
    }

    fun pause() {
      from = currentPosition; isPlaying = false
    }

    fun seekTo(positionMs: Long) {
      from = positionMs; since = SystemClock.uptimeMillis()
    }
  }
}
