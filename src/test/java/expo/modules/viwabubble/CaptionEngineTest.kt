package expo.modules.viwabubble

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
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
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCaptureProjectionManager::class, ShadowCaptureProjection::class, ShadowCaptureDisplay::class, host.ShadowPlaybackCaptureBuilder::class])
class CaptionEngineTest {
  private val app = RuntimeEnvironment.getApplication()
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

  @Test
  fun withNoRecognizerAtAllCaptionsDontStart() {
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
    assertFalse(engine().start())
    assertEquals(listOf(CaptionEngine.CaptionProblem.NoRecognizer), problems)
  }

  @Test
  fun withoutOnDeviceSpeechTheInstalledLocalModelIsTheEngine() {
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
    val dir = OfflineModelInstaller.getModelDir(app).apply { mkdirs() }
    for (name in listOf("tokens.txt", "encoder.onnx", "decoder.onnx", "joiner.onnx", ".ready")) java.io.File(dir, name).writeText("x")
    val e = engine()
    assertTrue(e.start())
    val end = System.currentTimeMillis() + 5_000
    while (e.engine != "local" && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    assertEquals("local", e.engine)
    e.stop()
  }

  @Test
  fun recognizerErrorsRestartWithAGrowingBackoffUntilTheFifth() {
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
    val e = engine()
    assertTrue(e.start())
    val looper = shadowOf(Looper.getMainLooper())
    looper.idle()
    val delays = (1..5).map {
      shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_CLIENT)
      val next = looper.nextScheduledTaskTime.toMillis() - android.os.SystemClock.uptimeMillis()
      looper.idleFor(java.time.Duration.ofMillis(maxOf(next, 0)))
      next
    }
    assertEquals(listOf(800L, 1600L, 2400L, 3200L), delays.take(4))
    assertTrue(delays[4] <= 0)
    assertEquals(5, problems.count { it == CaptionEngine.CaptionProblem.RecognizerError })
    e.stop()
  }

  @Test
  fun onDeviceSpeechIsPreferredAndItsTextComesThrough() {
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
    val e = engine()
    assertTrue(e.start())
    assertEquals("google_on_device", e.engine)
    shadowOf(Looper.getMainLooper()).idle()
    val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hello there")) }
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(texts.toString(), texts.any { it.first.contains("hello there") })
    e.stop()
  }
}
