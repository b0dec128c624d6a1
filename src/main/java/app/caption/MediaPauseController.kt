package app.caption

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import expo.modules.viwabubble.BubbleSettings

/**
 * Pauses whatever is playing in the system media session.
 * Pause can't target a specific app there — it acts on all media.
 */
class MediaPauseController(private val context: Context) {

  private val audioManager = context.getSystemService(AudioManager::class.java)
  private val handler = Handler(Looper.getMainLooper())
  private var paused = false
  private var focusRequest: AudioFocusRequest? = null

  /** Pause the active media session if settings allow. Returns true if it issued a pause. */
  fun pauseMusicIfPlaying(): Boolean {
    if (!BubbleSettings.isAutoPauseEnabled(context)) return false
    // Nothing playing means no pause key is sent and paused stays false, so a later resumeMusic
    // won't start playback that wasn't running.
    if (!audioManager.isMusicActive) return false
    dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE)
    // This flag is what makes resumeMusic send the play key.
    paused = true
    // If the media key didn't stop playback, fall back to requesting audio focus.
    handler.postDelayed({ releaseIfIdle() }, PAUSE_FOCUS_TIMEOUT_MS)
    return true
  }

  /** Resume media if we paused it, and give up any audio focus we hold. */
  fun resumeMusic() {
    // Cancels a pending fallback so it can't take audio focus after playback has resumed.
    handler.removeCallbacksAndMessages(null)
    if (paused) {
      paused = false
      dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY)
    }
    focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
    focusRequest = null
  }

  // Still playing after the pause key: take transient audio focus so the player pauses.
  private fun releaseIfIdle() {
    if (paused && audioManager.isMusicActive) {
      // Cleared before taking focus, so resumeMusic only abandons focus and sends no play key.
      paused = false
      requestAudioFocus()
    }
  }

  private fun dispatchMediaKey(keyCode: Int) {
    audioManager.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
    // A key press is a down followed by an up.
    audioManager.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
  }

  private fun requestAudioFocus() {
    // Below Android O no focus is requested, so the fallback does nothing there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build(),
        )
        .setOnAudioFocusChangeListener { }
        .build()
      if (audioManager.requestAudioFocus(req) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        // Stored only when granted, so resumeMusic abandons only focus it actually holds.
        focusRequest = req
      }
    }
  }


  companion object {
    private const val PAUSE_FOCUS_TIMEOUT_MS = 300L
  }
}
