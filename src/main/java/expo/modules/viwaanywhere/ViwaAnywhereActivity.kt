package expo.modules.viwaanywhere

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.ui.platform.LocalConfiguration
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import app.rive.runtime.kotlin.core.Rive
import app.dictionary.ExerciseKind
import anywhere.sheet.anywhereSheet

/**
 * Overlay panel opened through the PROCESS_TEXT flow. The mode (plain, Improve or Grammar) is picked
 * by the activity-alias that launched it, read from the Intent's component in onCreate. Selected text
 * comes in as EXTRA_PROCESS_TEXT and replacement text goes back as the activity result.
 */
class ViwaAnywhereActivity : ComponentActivity() {
  companion object

  private lateinit var controller: AnywhereViewModel

  private fun finishWithTransition() {
    finish()
    // Called after finish() so it applies to the closing animation, not only the opening one.
    overrideTransitions()
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    updateSystemBars(newConfig)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    enableEdgeToEdge(
      statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
      navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
    )
    super.onCreate(savedInstanceState)
    overrideTransitions()
    // Initialize Rive before the sheet is composed; a failure is only logged.
    runCatching {
      Rive.init(applicationContext)
    }.onFailure { Log.w("ViwaAnywhere", "Rive init failed", it) }

    // The activity-alias the intent was resolved to decides the mode.
    val mode = when (intent?.component?.className) {
      "expo.modules.viwaanywhere.ViwaAnywhereImprove" -> ExerciseKind.Improve
      "expo.modules.viwaanywhere.ViwaAnywhereGrammar" -> ExerciseKind.Grammar
      else -> null
    }
    // Replacing the selection is only offered in a mode and when the host allows writing back.
    val allowInPlace = mode != null && intent?.getBooleanExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true) == false

    val controller = AnywhereViewModel(
      this,
      lifecycleScope,
      object : AnywhereViewModel.AnywhereActions {
        override fun openUrl(uri: String) {
          // setPackage keeps the URI inside this app, and NEW_TASK starts it outside the caller's
          // task.
          val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          // Guarded: startActivity throws when nothing handles the URI.
          runCatching { startActivity(intent) }
            .onFailure { Log.w("ViwaAnywhere", "could not open $uri", it) }
          finishWithTransition()
        }

        override fun replaceText(text: String) {
          // The host replaces the selection with this text; allowInPlace is false when it opened
          // the text read-only.
          setResult(Activity.RESULT_OK, Intent().putExtra(Intent.EXTRA_PROCESS_TEXT, text))
          finishWithTransition()
        }

        override fun close() {
          finishWithTransition()
        }
      },
      entryPoint = intent?.getStringExtra("expo.modules.viwaanywhere.ENTRY") ?: "process_text",
      writeTask = mode,
      canReplace = allowInPlace,
    )
    // Stored on the property before the blank-selection early return, so onDestroy still calls
    // onClose when the activity finishes straight away.
    this.controller = controller

    val selection = intent?.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)
    // No result is set on this path, so the caller gets RESULT_CANCELED and keeps its text.
    if (selection.isNullOrBlank()) {
      // no usable selection
      finishWithTransition()
      return
    }

    val referrerAppLabel = getReferrerAppLabel()
    // The second argument is true only when a caller label was resolved.
    controller.onOpen(
      selection,
      referrerAppLabel != null,
      context = intent?.getStringExtra("expo.modules.viwaanywhere.CONTEXT"),
    )

    // Sets the initial bar state; onConfigurationChanged applies later orientation changes.
    updateSystemBars(resources.configuration)

    setContent {
      val isDarkMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES
      // Read through LocalConfiguration so an orientation change recomposes the sheet.
      val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

      anywhereSheet(
        controller,
        referrerAppLabel = referrerAppLabel,
        isDarkTheme = isDarkMode,
        isLandscape = isLandscape,
      )
    }
  }

  override fun onDestroy() {
    // Guard for an onCreate that failed before the controller was assigned.
    if (::controller.isInitialized) controller.onClose()

    // When finishing, fire the caller's close callback; a failed send is ignored.
    if (isFinishing) intent?.getParcelableExtra<PendingIntent>("expo.modules.viwaanywhere.ON_CLOSE")?.runCatching { send() }

    super.onDestroy()
  }

  // Hides the system bars in landscape (swipe shows them transiently), shows them otherwise.
  private fun updateSystemBars(config: Configuration) {
    val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
    } else {
      windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
    }
  }

  private fun overrideTransitions() {
  // overrideActivityTransition exists from API 34; zero resources on both paths mean no animation.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
    overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, 0, 0)
    overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0)
  } else {
    @Suppress("DEPRECATION")
    overridePendingTransition(0, 0)
  }
}

  // Best-effort label of the calling app; null for no android-app referrer, our own package or a blank label
  private fun getReferrerAppLabel(): String? = runCatching {
    // For the android-app scheme the referrer host is the calling package name.
    val host = referrer
      ?.takeIf { it.scheme == "android-app" }
      ?.host
      ?: return@runCatching null
    if (host == packageName) return@runCatching null
    // Throws when the package is not visible or installed; runCatching turns that into null.
    val applicationInfo = packageManager.getApplicationInfo(host, 0)
    packageManager.getApplicationLabel(applicationInfo).toString().takeUnless(String::isBlank)
  }.getOrNull() // any failure yields null
}
