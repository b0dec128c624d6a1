// Stand-in for Expo's host (expo-modules-core): the base of a native view that a module registers
// with View(Class) { ... }; a LinearLayout that knows the AppContext it was created in.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context)
