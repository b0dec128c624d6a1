/*
 * Exposes to JavaScript, under the name ViwaAnywhere, functions that write the session, API config
 * and route settings into AppStorage and read pending state back from it. Each function needs the
 * React context's application context. Without it, writes are skipped and reads fall back to null,
 * false or the empty JSON array string.
 */
package app.dictionary

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.viwaanywhere.AppStorage

class AnywhereModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ViwaAnywhere")

    // A missing or blank token stores no session.
    Function("setSession") { token: String?, user: String?, premium: Boolean ->
      appContext.reactContext?.applicationContext?.let { ctx ->
        AppStorage.saveSession(ctx, if (token.isNullOrBlank()) null else AnywhereSession(token, user ?: "", premium))
        // A blank token also clears the saved words, not just the session.
        if (token.isNullOrBlank()) AppStorage.clearSavedWords(ctx)
      }
    }

    // Only the URL and channel are passed here, so the tunnel fields keep their defaults.
    Function("setConfig") { apiUrl: String, channel: String ->
      appContext.reactContext?.applicationContext?.let { ctx ->
        AppStorage.saveApiConfig(ctx, AnywhereConfig(apiUrl, channel))
      }
    }

    Function("setRoutes") { tunnelUrl: String, preferTunnel: Boolean ->
      appContext.reactContext?.applicationContext?.let { ctx ->
        AppStorage.saveTunnelUrl(ctx, tunnelUrl, preferTunnel)
      }
    }

    Function("takePendingSave") {
      appContext.reactContext?.applicationContext?.let { AppStorage.getPendingSave(it) }
    }

    Function("takeBoxChanged") {
      appContext.reactContext?.applicationContext?.let { AppStorage.consumeBoxChanged(it) } ?: false
    }

    Function("takeEvents") {
      appContext.reactContext?.applicationContext?.let { AppStorage.drainEvents(it) } ?: "[]"
    }
  }
}
