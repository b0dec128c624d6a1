// Stand-in for Expo's host (expo-modules-core): the ModuleDefinition { ... } DSL and what it builds,
// with the View(Class) { ... } definition of a native view.
package expo.modules.kotlin.modules

import expo.modules.kotlin.functions.AsyncFunctionComponent
import expo.modules.kotlin.functions.SyncFunctionComponent
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, SyncFunctionComponent>,
  val events: List<String>,
  val onDestroy: List<() -> Unit>,
  val onActivityEntersBackground: List<() -> Unit>,
  val view: ViewDefinition?,
)

/** A native view: its class, props (name → type and setter), events, after-props callback and functions. */
class ViewDefinition(
  val viewClass: KClass<out android.view.View>,
  val props: Map<String, Pair<KType, (android.view.View, Any?) -> Unit>>,
  val events: List<String>,
  val onViewDidUpdateProps: ((android.view.View) -> Unit)?,
  val functions: Map<String, SyncFunctionComponent>,
)

/** What module and view definitions share: their functions. */
@Suppress("FunctionName")
open class ObjectDefinitionBuilder {
  val functions = LinkedHashMap<String, SyncFunctionComponent>()

  fun Function(name: String, body: () -> Any?) =
    sync(SyncFunctionComponent(name, emptyList()) { body() })

  /**
   * Overloads stop at three parameters in this stub, whereas Expo's Function and AsyncFunction
   * take more.
   */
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

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    async(AsyncFunctionComponent(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) })

  fun sync(function: SyncFunctionComponent): SyncFunctionComponent = function.also { functions[it.name] = it }

  fun async(function: AsyncFunctionComponent): AsyncFunctionComponent = function.also { functions[it.name] = it }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ViewDefinitionBuilder<T : android.view.View>(private val viewClass: KClass<T>) : ObjectDefinitionBuilder() {
  val props = LinkedHashMap<String, Pair<KType, (android.view.View, Any?) -> Unit>>()
  private val events = ArrayList<String>()
  private var onViewDidUpdateProps: ((android.view.View) -> Unit)? = null

  fun Events(vararg names: String) {
    events += names
  }

  inline fun <reified P> Prop(name: String, noinline body: (T, P) -> Unit) {
    props[name] = typeOf<P>() to { view, value -> body(view as T, value as P) }
  }

  fun OnViewDidUpdateProps(body: (T) -> Unit) {
    onViewDidUpdateProps = { body(it as T) }
  }

  fun build() = ViewDefinition(viewClass, props, events, onViewDidUpdateProps, functions)
}

@Suppress("FunctionName")
class ModuleDefinitionBuilder(val module: Module) : ObjectDefinitionBuilder() {
  private var name: String = module.javaClass.simpleName
  private var view: ViewDefinition? = null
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

  fun <T : android.view.View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(viewClass).apply(body).build()
  }

  fun build(): ModuleDefinitionData {
    module.definitionName = name
    return ModuleDefinitionData(name, functions, events, onDestroy, onBackground, view)
  }
}

@Suppress("FunctionName")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).apply(block).build()
