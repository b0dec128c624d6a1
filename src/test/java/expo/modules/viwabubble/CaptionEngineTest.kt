/*
 * Checks how CaptionEngine picks and keeps a speech recognizer. It prefers on-device speech and
 * falls back to an installed local model, and it reports NoRecognizer when neither exists.
 * Recognizer errors are retried with a growing backoff, and the audio pump must end when every
 * read fails. engine() wires in a shadowed media projection and collects each text and problem as
 * it arrives. Background work runs on threads named viwa-captions-local and viwa-captions-pump, so
 * the tests snapshot those threads before starting and wait for new ones to end. That waiting
 * keeps late posts to the main thread from reaching the next test.
 */
package expo.modules.viwabubble

import android.app.Activity
import android.content.Intent
import android.media.AudioRecord
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import app.caption.LocalCaptionRecognizer
import host.ShadowCaptureDisplay
import host.ShadowCaptureProjection
import host.ShadowCaptureProjectionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCaptureProjectionManager::class, ShadowCaptureProjection::class, ShadowCaptureDisplay::class, host.ShadowPlaybackCaptureBuilder::class])
class CaptionEngineTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Each entry pairs a caption text with its isFinal flag, in the order received.
   */
  private val texts = ArrayList<Pair<String, Boolean>>()
  private val problems = ArrayList<CaptionEngine.CaptionProblem>()

  private fun engine() = CaptionEngine(
    context = app,
    projection = app.getSystemService(MediaProjectionManager::class.java).getMediaProjection(Activity.RESULT_OK, Intent())!!,
    onText = { text, isFinal -> texts += text to isFinal },
    onProblem = { problems += it },
    onPackReady = {},
    onLocalLoading = {},
  )

  /**
   * Threads from earlier tests can still be alive, so callers subtract a snapshot taken before
   * they started.
   */
  private fun threads(name: String) = Thread.getAllStackTraces().keys.filter { it.name == name && it.isAlive }.toSet()

  /**
   * Writes the four model files, each holding the single character x, into the engine's model
   * directory, along with any extra names such as the .ready marker.
   */
  private fun installModel(vararg names: String) {
    val dir = OfflineModelInstaller.getModelDir(app).apply { mkdirs() }
    for (name in listOf("tokens.txt", "encoder.onnx", "decoder.onnx", "joiner.onnx") + names) java.io.File(dir, name).writeText("x")
  }

  /** Waits for the local loops started since [earlier] to end, so their last post (the cached
   * recognizer's release timer) lands before the next test. */
  private fun awaitLocalLoopsEnd(earlier: Set<Thread>) {
    // Polls every 10 ms with no timeout until no thread newer than the snapshot remains.
    while ((threads("viwa-captions-local") - earlier).isNotEmpty()) Thread.sleep(10)
  }

  /** Lets [ms] pass on the wall clock, running what other threads post to the main thread. */
  private fun pass(ms: Long) {
    // Unlike idleFor, this lets real wall-clock time pass, so background threads can run and post
    // to the main thread, and what they post runs here.
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
  }

  @Test
  fun withNoRecognizerAtAllCaptionsDontStart() {
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
    // With no on-device recognition and no model installed, start returns false and exactly one
    // NoRecognizer problem is reported.
    assertFalse(engine().start())
    assertEquals(listOf(CaptionEngine.CaptionProblem.NoRecognizer), problems)
  }

  @Test
  fun withoutOnDeviceSpeechTheInstalledLocalModelIsTheEngine() {
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
    // The .ready marker next to the model files makes the local model usable when on-device speech
    // is missing.
    installModel(".ready")
    val earlier = threads("viwa-captions-local")
    val e = engine()
    assertTrue(e.start())
    val end = System.currentTimeMillis() + 5_000
    // The switch to "local" happens in the background, so this polls for up to 5 s while running
    // main-thread posts.
    while (e.engine != "local" && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    assertEquals("local", e.engine)
    e.stop()
    awaitLocalLoopsEnd(earlier)
  }

  @Test
  fun recognizerErrorsRestartWithAGrowingBackoffUntilTheFifth() {
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
    // Loud audio, so the pump's silence report (posted once the clock passes 4 s) is no task here.
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        audioData.fill(10_000, offsetInShorts, offsetInShorts + sizeInShorts)
        return sizeInShorts
      }
    })
    val e = engine()
    assertTrue(e.start())
    val looper = shadowOf(Looper.getMainLooper())
    looper.idle()
    // Each round raises a client error, measures how far ahead the next main-looper task is, then
    // advances to it so the scheduled restart runs.
    val delays = (1..5).map {
      shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_CLIENT)
      val next = looper.nextScheduledTaskTime.toMillis() - android.os.SystemClock.uptimeMillis()
      looper.idleFor(java.time.Duration.ofMillis(maxOf(next, 0)))
      next
    }
    // The wait grows by 800 ms with each error, from 800 to 3200. After the fifth error no delayed
    // restart lies ahead, so the measured value is zero or below.
    assertEquals(listOf(800L, 1600L, 2400L, 3200L), delays.take(4))
    assertTrue(delays[4] <= 0)
    // Each of the five errors is reported as a RecognizerError problem, including the fifth, after
    // which no restart is scheduled.
    assertEquals(5, problems.count { it == CaptionEngine.CaptionProblem.RecognizerError })
    e.stop()
    ShadowAudioRecord.clearSource()
  }

  @Test
  fun onDeviceSpeechIsPreferredAndItsTextComesThrough() {
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
    val e = engine()
    assertTrue(e.start())
    // When on-device recognition is available, start picks it at once, without any background
    // step.
    assertEquals("google_on_device", e.engine)
    shadowOf(Looper.getMainLooper()).idle()
    // A results bundle from the recognizer must reach onText containing the recognized phrase.
    val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hello there")) }
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(texts.toString(), texts.any { it.first.contains("hello there") })
    e.stop()
  }

  @Test
  fun aCaptureThatOnlyReturnsErrorsEndsItsPump() {
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      // Every read fails with ERROR_DEAD_OBJECT.
      override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean) =
        AudioRecord.ERROR_DEAD_OBJECT
    })
    val earlier = threads("viwa-captions-pump")
    val e = engine()
    try {
      assertTrue(e.start())
      pass(300)
      // After 300 ms of wall time, no pump thread started by this engine is still alive.
      assertEquals(emptySet<Thread>(), threads("viwa-captions-pump") - earlier)
    } finally {
      e.stop()
      ShadowAudioRecord.clearSource()
    }
  }

  @Test
  fun theLocalRecognizerStartedAgainRunsOneLoopUntilItsInputEnds() {
    // The model files are written without the .ready marker, and the recognizer is created
    // directly with no CaptionEngine around it.
    installModel()
    val finished = ArrayList<String>()
    val local = LocalCaptionRecognizer(app, { _, _ -> }, {}, onFinished = { finished += it })
    local.start()
    // Ending the input lets the loop run out, and it reports finished exactly once.
    local.finishInput()
    pass(400)
    // A single finish confirms the loop ended on its own after the input closed.
    assertEquals(1, finished.size)

    // Started again after its input ended: it runs on until the input ends again.
    val earlier = threads("viwa-captions-local")
    local.start()
    pass(400)
    assertEquals(1, finished.size)
    val loop = threads("viwa-captions-local") - earlier
    assertEquals(1, loop.size)

    // Stopped and at once started again: the earlier loop ends, the new one runs.
    local.stop()
    local.start()
    pass(400)
    assertTrue(loop.none { it.isAlive })
    assertEquals(1, (threads("viwa-captions-local") - earlier).size)
    local.stop()
    awaitLocalLoopsEnd(earlier)
  }
}
