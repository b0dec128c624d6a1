/*
 * Asks Android 13 and later for an English on-device speech pack and reports whether it is there.
 * Both public calls hop onto the main thread through one shared handler before they create an
 * on-device recognizer, and they destroy that recognizer through the same handler afterwards.
 * warmUpPack sends a download request and lets the recognizer go after a delay. checkPackStatus
 * asks for recognition support and turns the answer into a PackStatus for the caller's callback;
 * every failure it sees becomes Unsupported.
 */
package expo.modules.viwabubble

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log

/**
 * Makes sure the phone has Android's own on-device speech recognition pack
 * for English, and reports where things stand.
 *
 * Everything here is best-effort: failures are logged and otherwise ignored.
 */
object SpeechPackManager {
  enum class PackStatus(val label: String) {
    Installed("installed"),
    Pending("pending"),
    Missing("missing"),
    Unsupported("unsupported"),
  }

  /**
   * Posting here means recognizers are created, used and destroyed on the main thread, whatever
   * thread the caller is on.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Asks Android to download the English pack. Does nothing below Android 13.
   */
  fun warmUpPack(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    mainHandler.post { requestPackDownload(context) }
  }

  private fun requestPackDownload(context: Context) {
    // Returns silently, with nothing logged, when the device has no on-device recognition.
    if (!SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) return
    val recognizer =
      runCatching { SpeechRecognizer.createOnDeviceSpeechRecognizer(context) }.getOrNull()
        ?: return
    runCatching { recognizer.triggerModelDownload(buildRecognizerIntent()) }
      .onSuccess { Log.i("ViwaCaptions", "asked Android to download the English pack") }
      .onFailure { Log.w("ViwaCaptions", "pack download request failed", it) }
    // Release the recognizer shortly after the request has been sent.
    mainHandler.postDelayed({ runCatching { recognizer.destroy() } }, 3_000)
  }

  /**
   * Reports whether the English pack is on the phone. The answer is delivered
   * at most once, and the recognizer is destroyed when it is.
   */
  fun checkPackStatus(context: Context, done: (PackStatus) -> Unit) {
    // On older versions the callback runs at once on the caller's thread; otherwise it runs later
    // on the main thread.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      done(PackStatus.Unsupported)
      return
    }
    mainHandler.post {
      if (!SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) {
        done(PackStatus.Unsupported)
        return@post
      }
      val recognizer =
        runCatching { SpeechRecognizer.createOnDeviceSpeechRecognizer(context) }.getOrNull()
      if (recognizer == null) {
        done(PackStatus.Unsupported)
        return@post
      }
      // Only the main thread touches this flag, because the handler and the main executor both run
      // there. It keeps a callback and the onFailure path from both calling done.
      var delivered = false

      fun deliverOnce(status: PackStatus) {
        if (delivered) return
        delivered = true
        // Destroy is posted, not called, so it runs after the recognizer's own callback has
        // returned.
        mainHandler.post { runCatching { recognizer.destroy() } }
        done(status)
      }

      // If the call neither throws nor calls back, done is never called and the recognizer stays
      // alive.
      runCatching {
        recognizer.checkRecognitionSupport(
          buildRecognizerIntent(),
          context.mainExecutor,
          object : RecognitionSupportCallback {
            override fun onSupportResult(support: RecognitionSupport) =
              deliverOnce(toSupportStatus(support))

            override fun onError(error: Int) {
              Log.w("ViwaCaptions", "pack status check failed: $error")
              deliverOnce(PackStatus.Unsupported)
            }
          },
        )
      }
        .onFailure {
          Log.w("ViwaCaptions", "pack status check threw", it)
          deliverOnce(PackStatus.Unsupported)
        }
    }
  }

  private fun buildRecognizerIntent(): Intent =
    Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
      .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
      .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US")

  /**
   * The checks run from installed to supported, so a language in several sets gets the furthest
   * stage: "en-US" in both the installed and pending sets gives Installed.
   */
  private fun toSupportStatus(support: RecognitionSupport): PackStatus {
    return when {
      support.installedOnDeviceLanguages.hasEnglish() -> PackStatus.Installed
      support.pendingOnDeviceLanguages.hasEnglish() -> PackStatus.Pending
      support.supportedOnDeviceLanguages.hasEnglish() -> PackStatus.Missing
      else -> PackStatus.Unsupported
    }
  }

  /**
   * Only an exact "en-US" or "en", in any case, counts; "en-GB" does not.
   */
  private fun List<String>.hasEnglish(): Boolean = any {
    it.equals("en-US", ignoreCase = true) || it.equals("en", ignoreCase = true)
  }
}
