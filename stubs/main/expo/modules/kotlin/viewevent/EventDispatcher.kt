// Stand-in for Expo's host (expo-modules-core): a view's event, declared `val onX by EventDispatcher()`.
// Invoking it sends the payload to JS as the event named after the property; here it goes to the
// AppContext's event sink under the view's class name.
package expo.modules.kotlin.viewevent

import android.view.View
import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class ViewEventCallback(private val view: View, private val name: String) {
  operator fun invoke(payload: Map<String, Any>) {
    (view as ExpoView).appContext.eventSink(view.javaClass.simpleName, name, payload)
  }
}

class EventDispatcher {
  operator fun getValue(thisRef: View, property: KProperty<*>) = ViewEventCallback(thisRef, property.name)
}
