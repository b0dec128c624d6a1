/*
 * Exercises the ViwaBubble speech module through ExpoHost with Robolectric's recorder and
 * recognizer shadows. It covers starting a take, its onSpeech events (start, level, error, end),
 * the WAV it writes, the length cap, cancel and backgrounding, and caption-pack status. Takes are
 * driven by idling the main looper while the shadow microphone feeds samples. On-device
 * recognition is off by default, so takes use the server engine. tearDown cancels any take still
 * running and clears the source.
 */
package expo.modules.viwabubble

import android.net.Uri
import android.os.Looper
import android.speech.RecognitionSupport
import host.ExpoHost
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class SpeechModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = ExpoHost(app)

  @Before
  fun setUp() {
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
    // The microphone: a steady tone, 40 ms a read.
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      // Each read fills a sawtooth from -12800 up to 12400 in steps of 400 (63 × 400 − 12800 =
      // 12400), then sleeps 5 ms so reads arrive at a steady pace.
      override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = ((i % 64) * 400 - 12800).toShort()
        Thread.sleep(5)
        return sizeInShorts
      }
    })
  }

  @After
  fun tearDown() {
    host.call("ViwaBubble", "cancelSpeech")
    ShadowAudioRecord.clearSource()
  }

  /**
   * Returns the bodies of every recorded onSpeech event of one type, in order.
   */
  private fun speech(type: String) = host.events.filter { it.name == "onSpeech" && it.body?.get("type") == type }.map { it.body!! }

  /**
   * Idles the main looper every 10 ms for up to 5 s until an end event arrives. single() then
   * fails if no end was sent or if more than one was.
   */
  private fun awaitEnd(): Map<String, Any?> {
    val end = System.currentTimeMillis() + 5_000
    while (speech("end").isEmpty() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    return speech("end").single()
  }

  @Test
  fun takeThroughTheServerEngineEndsWithAWav() {
    assertEquals("server", host.call("ViwaBubble", "startSpeech", listOf("hello")))
    // The real sleep lets samples accumulate, and idling 400 ms of looper time lets level events
    // post before the stop.
    Thread.sleep(300)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    host.call("ViwaBubble", "stopSpeech")
    val end = awaitEnd()
    assertEquals("start", host.events.first().body!!["type"])
    assertTrue(speech("level").isNotEmpty())
    assertEquals("server", end["engine"])
    assertEquals(false, end["limit"])
    val wav = File(Uri.parse(end["uri"] as String).path!!)
    // Offsets follow the standard 44-byte WAV header: 22 is the channel count (mono), 24 the
    // sample rate, 34 the bits per sample and 40 the data size. The data size must equal the bytes
    // after the header.
    val header = ByteBuffer.wrap(wav.readBytes(), 0, 44).order(ByteOrder.LITTLE_ENDIAN)
    assertEquals("RIFF", String(wav.readBytes(), 0, 4))
    assertEquals(1, header.getShort(22).toInt())
    assertEquals(16000, header.getInt(24))
    assertEquals(16, header.getShort(34).toInt())
    assertEquals(wav.length() - 44, header.getInt(40).toLong())
    assertTrue(header.getInt(40) > 0)
  }

  @Test
  fun levelFollowsLoudnessInDecibels() {
    // Swaps in a constant-sample source, starts a take, waits up to 3 s for the first level event,
    // cancels, and returns that level.
    fun levelAt(amplitude: Short): Double {
      host.events.clear()
      ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
          audioData.fill(amplitude, offsetInShorts, offsetInShorts + sizeInShorts)
          Thread.sleep(5)
          return sizeInShorts
        }
      })
      host.call("ViwaBubble", "startSpeech", emptyList<String>())
      val end = System.currentTimeMillis() + 3_000
      while (speech("level").isEmpty() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
      }
      host.call("ViwaBubble", "cancelSpeech")
      return speech("level").first()["level"] as Double
    }
    // -20 dBFS maps to (−20 + 55) / 45; silence to 0; full scale to 1.
    assertEquals(35.0 / 45, levelAt(3277), 0.01)
    // Silence has no finite decibel value and must read as exactly 0.
    assertEquals(0.0, levelAt(0), 0.0)
    // Full scale is 0 dBFS, which by the formula above gives 55/45 ≈ 1.22, so the reported level
    // must be capped at 1.
    assertEquals(1.0, levelAt(32767), 0.001)
  }

  @Test
  fun aTakeUnder100MsLeavesNoFile() {
    // Stopping right after starting records too little audio, so the end event must carry a null
    // uri.
    host.call("ViwaBubble", "startSpeech", emptyList<String>())
    host.call("ViwaBubble", "stopSpeech")
    assertNull(awaitEnd()["uri"])
  }

  @Test
  fun takeStopsAtTheCap() {
    host.call("ViwaBubble", "startSpeech", emptyList<String>())
    // Advancing 39 s of looper time must reach the take's length cap, which ends the take on its
    // own with limit true.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39))
    assertEquals(true, awaitEnd()["limit"])
  }

  @Test
  fun cancelSendsNoEndAndBackgroundInterrupts() {
    host.call("ViwaBubble", "startSpeech", emptyList<String>())
    host.call("ViwaBubble", "cancelSpeech")
    // A cancelled take must send no end event.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(speech("end").isEmpty())

    host.call("ViwaBubble", "startSpeech", emptyList<String>())
    // Moving the app to the background must report exactly one "interrupted" error and, again, no
    // end event.
    host.enterBackground()
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("interrupted", speech("error").single()["code"])
    assertTrue(speech("end").isEmpty())
  }

  @Test
  fun packStatusAndEnginesFollowTheRecognizer() {
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
    // Posts the support result before making the call. When the runnable runs, it first drains the
    // main looper and then answers the newest recognizer, so the answer reaches the query the call
    // made.
    fun status(support: RecognitionSupport, function: String = "captionPackStatus"): Any? {
      android.os.Handler(Looper.getMainLooper()).post {
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerSupportResult(support)
      }
      return host.call("ViwaBubble", function)
    }
    val builder = { RecognitionSupport.Builder() }
    // An installed "en-US" gives "installed" and a pending bare "EN" still gives "pending". A
    // supported-only "en-US" gives "missing", and only "en-GB" installed gives "unsupported".
    assertEquals("installed", status(builder().setInstalledOnDeviceLanguages(listOf("en-US")).build()))
    assertEquals("pending", status(builder().setPendingOnDeviceLanguages(listOf("EN")).build()))
    assertEquals("missing", status(builder().setSupportedOnDeviceLanguages(listOf("en-US")).build()))
    assertEquals("unsupported", status(builder().setInstalledOnDeviceLanguages(listOf("en-GB")).build()))
    // With the pack only supported, speechEngines must report googleOnDevice and local as false
    // and the pack as missing, even though on-device recognition is available.
    assertEquals(mapOf("googleOnDevice" to false, "local" to false, "pack" to "missing"),
      status(builder().setSupportedOnDeviceLanguages(listOf("en")).build(), "speechEngines"))

    // Requesting the pack must hand a model-download intent to the recognizer.
    host.call("ViwaBubble", "downloadCaptionPack")
    shadowOf(Looper.getMainLooper()).idle()
    assertNotNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).latestModelDownloadIntent)
  }
}
