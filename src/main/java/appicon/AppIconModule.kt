/*
 * Exposes the icon scheduler to JavaScript as the module "ViwaAppIcon". setSchedule saves the JSON
 * before refreshing, because refreshSchedule reads it back from preferences, and returns the
 * scheduled icon or null. currentIcon falls back to "default" when there is no React context.
 */
package appicon

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AppIconModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ViwaAppIcon")

    // First the JSON string, second the force flag.
    Function("setSchedule") { json: String, force: Boolean ->
      val context = appContext.reactContext?.applicationContext
        ?: return@Function null
      AppIconManager.saveSchedule(context, json)
      AppIconManager.refreshSchedule(context, force)
    }

    Function("currentIcon") {
      appContext.reactContext?.applicationContext?.let { context ->
        AppIconManager.getCurrentIcon(context)
      } ?: "default"
    }
  }
}
