// Stand-in for the Expo host (the React Native app that loads this project's native modules):
// reads expo-module.config.json, creates each module class that is in the build, and lets a caller
// invoke functions by name, see their results and every event the modules send.
package host

import android.app.Activity
import android.content.Context
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.AsyncFunctionComponent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

class ExpoHost(
  context: Context?,
  activity: Activity? = null,
  configFile: File = File(System.getProperty("start.dir", "."), "expo-module.config.json"),
) {
  data class Event(val module: String, val name: String, val body: Map<String, Any?>?)

  class Rejected(code: String, message: String?, cause: Throwable?) : Exception("$code: $message", cause)

  val events = ArrayList<Event>()
  val appContext = AppContext(context, activity) { module, name, body -> events += Event(module, name, body) }
  val modules = LinkedHashMap<String, ModuleDefinitionData>()

  init {
    val names = JSONObject(configFile.readText()).getJSONObject("android").getJSONArray("modules")
    for (i in 0 until names.length()) {
      // A module whose class is not in the build is skipped.
      val type = runCatching { Class.forName(names.getString(i)) }.getOrNull() ?: continue
      val module = type.getDeclaredConstructor().newInstance() as Module
      module.appContext = appContext
      module.definition().let { modules[it.name] = it }
    }
  }

  /** Calls [module].[function] with JSON-like [args]; an async function is awaited. */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val definition = modules[module] ?: throw IllegalArgumentException("no module $module")
    val fn = definition.functions[function] ?: throw IllegalArgumentException("no function $module.$function")
    if (fn !is AsyncFunctionComponent) return fn.invoke(args.toList())
    var settled: Result<Any?>? = null
    val promise = object : Promise {
      override fun resolve(value: Any?) {
        settled = Result.success(value)
      }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        settled = Result.failure(Rejected(code, message, cause))
      }
    }
    val value = fn.invoke(args.toList(), promise)
    if (!fn.takesPromise) return value
    val deadline = System.currentTimeMillis() + 30_000
    while (settled == null && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      if (settled == null) Thread.sleep(10)
    }
    return (settled ?: throw IllegalStateException("$module.$function did not settle")).getOrThrow()
  }

  fun enterBackground() = modules.values.forEach { d -> d.onActivityEntersBackground.forEach { it() } }


  companion object {
    /** JSON text of a value a module returns or sends. */
    fun json(value: Any?): String = when (value) {
      null, Unit -> "null"
      is Map<*, *> -> JSONObject(value.mapKeys { it.key.toString() }.mapValues { JSONObject.wrap(unwrap(it.value)) }).toString()
      is List<*>, is Array<*> -> JSONArray(value.let { if (it is Array<*>) it.toList() else it as List<*> }.map { JSONObject.wrap(unwrap(it)) }).toString()
      is String -> JSONObject.quote(value).replace("\\/", "/")
      else -> value.toString()
    }

    private fun unwrap(value: Any?): Any? = when (value) {
      is Map<*, *>, is List<*> -> JSONObject.wrap(value)
      else -> value
    }

    /** JSON-like Kotlin values of a JSON array text: numbers, strings, booleans, lists, maps, null. */
    fun parseArgs(text: String): List<Any?> = plain(JSONArray(text)) as List<Any?>

    private fun plain(value: Any?): Any? = when (value) {
      JSONObject.NULL -> null
      is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
      is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
      else -> value
    }
  }
}
