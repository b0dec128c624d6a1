package expo.modules.viwabubble

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import expo.modules.viwaanywhere.AppStorage

/** The bubble's settings and the system screens its permissions live on. */
object BubbleSettings {
  /** Whether the bubble may run: Open once the app has stored a session. */
  enum class AuthState { Open, SignedOut }

  private fun prefs(context: Context) =
    context.applicationContext.getSharedPreferences("viwa_bubble", Context.MODE_PRIVATE)

  /** MIUI announces itself with a version property. */
  fun isMiui(): Boolean = !android.os.SystemProperties.get("ro.miui.ui.version.name").isNullOrEmpty()

  /** MIUI's own permission editor for this app (pop-up windows, background start). */
  fun createPermissionEditorIntent(context: Context): Intent =
    Intent("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", context.packageName)

  fun createAppDetailsIntent(context: Context): Intent =
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))

  fun isBatteryOptimizationIgnored(context: Context): Boolean =
    context.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(context.packageName) == true

  /** Pausing media on a tap is on until it is turned off. */
  fun isAutoPauseEnabled(context: Context): Boolean = prefs(context).getBoolean("autoPause", true)

  fun setAutoPauseEnabled(context: Context, enabled: Boolean) {
    prefs(context).edit().putBoolean("autoPause", enabled).apply()
  }

  fun getAuthState(context: Context): AuthState =
    if (AppStorage.getSession(context) != null) AuthState.Open else AuthState.SignedOut
}
