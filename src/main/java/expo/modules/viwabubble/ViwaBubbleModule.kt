/*
 * Exposes an Expo module named ViwaBubble to JavaScript. It offers overlay, MIUI and
 * battery-settings shortcuts, bubble service start and stop, and status and controls for the
 * speech pack and the local model. It also runs one speech captioning session whose payloads are
 * emitted as onSpeech events. Two fields are shared across calls: speechSession holds the current
 * session, and packStatus caches the last pack check. The functions that start, stop or cancel the
 * session run on the main queue. The lifecycle hooks post to the main looper, so the session is
 * replaced and cleared on the main thread.
 */
package expo.modules.viwabubble

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import app.caption.SpeechSession
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.Locale

class ViwaBubbleModule : Module() {
  private var speechSession: SpeechSession? = null
  /**
   * Set by speechEngines or by the first startSpeech. Once set, startSpeech reuses it and skips
   * the pack check, so only speechEngines refreshes it.
   */
  private var packStatus: SpeechPackManager.PackStatus? = null

  /**
   * Throws IllegalArgumentException when there is no React context, so every function that reads
   * it fails in that case.
   */
  private val context: Context
    get() = appContext.reactContext?.applicationContext
      ?: throw IllegalArgumentException("Required value was null.")

  override fun definition() = ModuleDefinition {
    Name("ViwaBubble")

    Function("canDrawOverlays") {
      Settings.canDrawOverlays(context)
    }

    Function("openOverlaySettings") {
      val intent = Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:${context.packageName}"),
      )
      startIntentSafely(intent)
    }

    // MIUI-specific helpers. `openMiuiPermissions` tries the MIUI permission editor
    // first and falls back to the app details page.
    Function("isMiui") { BubbleSettings.isMiui() }
    // The || short-circuits, so the app details page is tried only when the permission editor
    // fails to start. The result is true if either one started.
    Function("openMiuiPermissions") {
      startIntentSafely(BubbleSettings.createPermissionEditorIntent(context)) ||
        startIntentSafely(BubbleSettings.createAppDetailsIntent(context))
    }
    // Locale.ROOT keeps the lowercasing the same whatever the device language is.
    Function("manufacturer") { Build.MANUFACTURER?.lowercase(Locale.ROOT) ?: "" }

    // Opens a URL with ACTION_VIEW, pinned to the given package.
    Function("openInPackage") { url: String, packageName: String ->
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(packageName)
      startIntentSafely(intent)
    }

    // Battery-optimization helpers.
    Function("isIgnoringBatteryOptimizations") {
      BubbleSettings.isBatteryOptimizationIgnored(context)
    }
    Function("openBatterySettings") {
      startIntentSafely(BubbleSettings.createAppDetailsIntent(context))
    }

    Function("getAutoPause") { BubbleSettings.isAutoPauseEnabled(context) }
    Function("setAutoPause") { enabled: Boolean ->
      BubbleSettings.setAutoPauseEnabled(context, enabled)
    }

    Function("start") {
      BubbleService.startService(context, "settings")
    }

    Function("stop") {
      BubbleService.stopService(context, "settings")
    }

    Function("isRunning") { BubbleService.isServiceRunning }

    // Resolves with the install status of the speech pack.
    AsyncFunction("captionPackStatus") { promise: Promise ->
      SpeechPackManager.checkPackStatus(context) { status -> promise.resolve(status.label) }
    }

    // Requests the download of the speech pack.
    Function("downloadCaptionPack") {
      SpeechPackManager.warmUpPack(context)
    }

    // On-device local model state and installer controls.
    Function("localModelState") {
      val state = OfflineModelInstaller.getState(context)
      // The error entry can be null.
      mapOf(
        "status" to state.status.label,
        "downloaded" to state.downloadedBytes,
        "total" to state.totalBytes,
        "error" to state.error,
      )
    }

    Function("downloadLocalModel") { token: String ->
      OfflineModelInstaller.startDownload(context, token)
    }

    Function("pauseLocalModel") { OfflineModelInstaller.requestCancel() }

    Function("deleteLocalModel") { OfflineModelInstaller.deleteModel(context) }

    Events("onSpeech")

    AsyncFunction("speechEngines") { promise: Promise ->
      SpeechPackManager.checkPackStatus(context) { status ->
        packStatus = status
        promise.resolve(
          mapOf(
            "googleOnDevice" to (status == SpeechPackManager.PackStatus.Installed),
            "local" to OfflineModelInstaller.isInstalled(context),
            "pack" to status.label,
          )
        )
      }
    }

    // Any previous session is cancelled and dropped first, so only one session emits onSpeech
    // events at a time.
    AsyncFunction("startSpeech") { engines: List<String>, promise: Promise ->
      speechSession?.cancel()
      speechSession = null

      val currentStatus = packStatus
      // Picks the engine, starts a session with at most the first six entries of engines, and
      // resolves with its engineId, or with null if start returns false. For example, when the
      // pack is Installed the engine is google_on_device even if a local model exists. With no
      // pack but a local model it is local, and with neither it is server.
      val createSession = { status: SpeechPackManager.PackStatus ->
        val engine = when {
          status == SpeechPackManager.PackStatus.Installed -> "google_on_device"
          OfflineModelInstaller.isInstalled(context) -> "local"
          else -> "server"
        }
        val session = SpeechSession(context, engine, engines.take(6)) { payload ->
          sendEvent("onSpeech", payload)
        }
        speechSession = session
        val ok = session.start()
        promise.resolve(if (ok) session.engineId else null)
      }

      // A cached status creates the session right away; otherwise the pack is checked once and the
      // result is cached.
      if (currentStatus != null) createSession(currentStatus)
      else SpeechPackManager.checkPackStatus(context) { status ->
        packStatus = status
        createSession(status)
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("stopSpeech") {
      // Unlike cancelSpeech, this keeps the reference, so a later cancel still reaches the
      // session.
      speechSession?.stop()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("cancelSpeech") {
      speechSession?.cancel()
      speechSession = null
    }.runOnQueue(Queues.MAIN)

    // Backgrounding cancels with the reason interrupted. Posting to the main looper keeps this on
    // the same thread as startSpeech.
    OnActivityEntersBackground {
      Handler(Looper.getMainLooper()).post {
        speechSession?.cancel("interrupted")
        speechSession = null
      }
    }

    OnDestroy {
      Handler(Looper.getMainLooper()).post {
        speechSession?.cancel()
        speechSession = null
      }
    }
  }

  /**
   * Uses the current activity when there is one. Otherwise the application context needs
   * FLAG_ACTIVITY_NEW_TASK to launch an activity. Any exception, such as no matching activity,
   * returns false instead of propagating.
   */
  private fun startIntentSafely(intent: Intent): Boolean {
    val activity = appContext.currentActivity
    return runCatching {
      if (activity != null) {
        activity.startActivity(intent)
      } else {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
    }.isSuccess
  }
}
