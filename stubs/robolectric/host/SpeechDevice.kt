// Stand-in for the phone's speech devices in the starts (Robolectric has their shadows, not
// the devices): Android's speech service answers each on-device support check as the run chose
// (the English pack installed, pending or missing, or no on-device recogniser: unsupported), and
// the microphone plays a WAV file (16 kHz mono 16-bit PCM) at its real pace, then silence. The
// recogniser itself is Robolectric's: it recognises nothing. The text-to-speech engine answers its
// init with success, as the phone's engine does; what it is asked to say is Robolectric's record.
package host

import android.media.AudioRecord
import android.speech.RecognitionSupport
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.WeakHashMap
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

object SpeechDevice {
  private var support: RecognitionSupport? = null
  private val answered = Collections.newSetFromMap(WeakHashMap<SpeechRecognizer, Boolean>())
  private val engines = Collections.newSetFromMap(WeakHashMap<TextToSpeech, Boolean>())

  /** The on-device recogniser as [pack] says: installed, pending, missing, or unsupported (none). */
  fun recognizer(pack: String) {
    val english = listOf("en-US")
    support = when (pack) {
      "installed" -> RecognitionSupport.Builder().setInstalledOnDeviceLanguages(english).build()
      "pending" -> RecognitionSupport.Builder().setPendingOnDeviceLanguages(english).build()
      "missing" -> RecognitionSupport.Builder().setSupportedOnDeviceLanguages(english).build()
      "unsupported" -> null
      else -> throw IllegalArgumentException("--pack installed|pending|missing|unsupported, not $pack")
    }
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(support != null)
  }

  /** Answers the newest recogniser's support check, once; one made for listening has none pending. */
  fun answer() {
    val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer() ?: return
    val support = support ?: return
    if (shadowOf(recognizer).isDestroyed || !answered.add(recognizer)) return
    runCatching { shadowOf(recognizer).triggerSupportResult(support) }
  }

  /** The text-to-speech engine answers the newest engine's init with success, once. */
  fun speaker() {
    val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return
    if (engines.add(tts)) shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
  }

  /** Each recording hears [wav] from its start, a read taking as long as the samples it returns. */
  fun microphone(wav: File) {
    val pcm = pcmOf(wav)
    // Robolectric asks for the source at every read: one source a recorder.
    val sources = WeakHashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>()
    ShadowAudioRecord.setSourceProvider { record ->
      sources.getOrPut(record) { object : ShadowAudioRecord.AudioRecordSource {
        var first = 0L
        var given = 0L

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
          if (given == 0L) first = System.nanoTime()
          for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = pcm.getOrElse((given + i).toInt()) { 0 }
          given += sizeInShorts
          val due = first + given * 1_000_000_000L / RATE - System.nanoTime()
          if (due > 0) Thread.sleep(due / 1_000_000, (due % 1_000_000).toInt())
          return sizeInShorts
        }
      } }
    }
  }

  /** The samples of a 16 kHz mono 16-bit PCM WAV file. */
  private fun pcmOf(wav: File): ShortArray {
    val bytes = wav.readBytes()
    val data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    require(bytes.size >= 12 && String(bytes, 0, 4) == "RIFF" && String(bytes, 8, 4) == "WAVE") { "$wav is not a WAV file" }
    var at = 12
    var format = false
    while (at + 8 <= bytes.size) {
      val size = data.getInt(at + 4)
      when (String(bytes, at, 4)) {
        "fmt " -> format = data.getShort(at + 8).toInt() == 1 && data.getShort(at + 10).toInt() == 1 &&
          data.getInt(at + 12) == RATE && data.getShort(at + 22).toInt() == 16
        "data" -> {
          require(format) { "$wav is not 16 kHz mono 16-bit PCM" }
          return ShortArray(minOf(size, bytes.size - at - 8) / 2) { data.getShort(at + 8 + 2 * it) }
        }
      }
      at += 8 + size + (size and 1)
    }
    throw IllegalArgumentException("$wav has no data chunk")
  }

  private const val RATE = 16000
}
