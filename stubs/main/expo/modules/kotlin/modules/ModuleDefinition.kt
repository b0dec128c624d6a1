// Stand-in for Expo's host (expo-modules-core): the ModuleDefinition { ... } DSL and what it builds.
package expo.modules.kotlin.modules

import expo.modules.kotlin.functions.AsyncFunctionComponent
import expo.modules.kotlin.functions.SyncFunctionComponent
import kotlin.reflect.typeOf

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, SyncFunctionComponent>,
  val events: List<String>,
  val onDestroy: List<() -> Unit>,
  val onActivityEntersBackground: List<() -> Unit>,
)

@Suppress("FunctionName")
class ModuleDefinitionBuilder(val module: Module) {
  private var name: String = module.javaClass.simpleName
  val functions = LinkedHashMap<String, SyncFunctionComponent>()
  private val events = ArrayList<String>()
  private val onDestroy = ArrayList<() -> Unit>()
  private val onBackground = ArrayList<() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy += body
  }

  fun OnActivityEntersBackground(body: () -> Unit) {
    onBackground += body
  }

  fun Function(name: String, body: () -> Any?) =
    sync(SyncFunctionComponent(name, emptyList()) { body() })

  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    sync(SyncFunctionComponent(name, listOf(typeOf<P0>())) { body(it[0] as P0) })

  inline fun <reified R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) =
    sync(SyncFunctionComponent(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) })

  inline fun <reified R, reified P0, reified P1, reified P2> Function(name: String, crossinline body: (P0, P1, P2) -> R) =
    sync(SyncFunctionComponent(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) })

  fun AsyncFunction(name: String, body: () -> Any?) =
    async(AsyncFunctionComponent(name, emptyList()) { body() })

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    async(AsyncFunctionComponent(name, listOf(typeOf<P0>())) { body(it[0] as P0) })

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    async(AsyncFunctionComponent(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) })

  fun sync(function: SyncFunctionComponent): SyncFunctionComponent = function.also { functions[it.name] = it }

  fun async(function: AsyncFunctionComponent): AsyncFunctionComponent = function.also { functions[it.name] = it }

  fun build(): ModuleDefinitionData {
    module.definitionName = name
    return ModuleDefinitionData(name, functions, events, onDestroy, onBackground)
  }
}

@Suppress("FunctionName")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).apply(block).build()
