// Stand-in for Expo's host (expo-modules-core): the context a module runs in. The React Native
// app that loads the modules isn't here; host.ExpoHost (stubs/robolectric) fills this in.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(
  val reactContext: Context?,
  var currentActivity: Activity? = null,
  /** Where a module's sendEvent goes: module name, event name, body. */
  val eventSink: (String, String, Map<String, Any?>?) -> Unit = { _, _, _ -> },
)
