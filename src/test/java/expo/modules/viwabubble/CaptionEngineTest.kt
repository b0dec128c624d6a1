package expo.modules.viwabubble

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import host.ShadowCaptureDisplay
import host.ShadowCaptureProjection
import host.ShadowCaptureProjectionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCaptureProjectionManager::class, ShadowCaptureProjection::class, ShadowCaptureDisplay::class])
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
}
