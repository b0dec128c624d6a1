// Stand-in for Expo's host (expo-modules-core): the base class of a native module.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /** Set by the host before definition() is called. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  /** Sends an event declared with Events(...) to JS. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.eventSink(definitionName, name, body)
  }

  internal var definitionName: String = javaClass.simpleName
}
