// Stand-in for Expo's host (expo-modules-core): a function a module exposes to JS, with the
// conversion of JSON-like arguments (numbers, strings, booleans, lists, maps, null) to the
// parameter types it declares.
package expo.modules.kotlin.functions

import expo.modules.kotlin.Promise
import kotlin.reflect.KClass
import kotlin.reflect.KType

open class SyncFunctionComponent(val name: String, val paramTypes: List<KType>, private val body: (Array<Any?>) -> Any?) {
  /** Converts [args] to the declared types; a Promise parameter takes [promise]. */
  fun invoke(args: List<Any?>, promise: Promise? = null): Any? {
    var next = 0
    // Extra arguments are dropped silently in this stub, whereas Expo rejects a call given more
    // arguments than the function has parameters.
    val values = paramTypes.map { type ->
      if (type.classifier == Promise::class) promise
      else convert(if (next < args.size) args[next++] else null, type, "$name argument $next")
    }
    return body(values.toTypedArray())
  }

  val takesPromise: Boolean get() = paramTypes.any { it.classifier == Promise::class }
}

class AsyncFunctionComponent(name: String, paramTypes: List<KType>, body: (Array<Any?>) -> Any?) :
  SyncFunctionComponent(name, paramTypes, body) {
  var queue: Queues = Queues.DEFAULT
    private set

  /**
   * This stub only records the queue; in Expo, runOnQueue makes the body run on that queue, MAIN
   * being the UI thread.
   */
  fun runOnQueue(queue: Queues): AsyncFunctionComponent = apply { this.queue = queue }
}

fun convert(value: Any?, type: KType, what: String): Any? {
  if (value == null) {
    require(type.isMarkedNullable) { "$what: null for a non-null ${type.classifier}" }
    return null
  }
  val classifier = type.classifier as? KClass<*> ?: return value
  return when (classifier) {
    String::class -> value as? String ?: throw IllegalArgumentException("$what: expected a string, got $value")
    Boolean::class -> value as? Boolean ?: throw IllegalArgumentException("$what: expected a boolean, got $value")
    Int::class -> number(value, what).toInt()
    Long::class -> number(value, what).toLong()
    Double::class -> number(value, what).toDouble()
    Float::class -> number(value, what).toFloat()
    List::class -> (value as? List<*> ?: throw IllegalArgumentException("$what: expected a list, got $value"))
      .map { element -> type.arguments.firstOrNull()?.type?.let { convert(element, it, what) } ?: element }
    Map::class -> (value as? Map<*, *> ?: throw IllegalArgumentException("$what: expected a map, got $value"))
      .mapValues { (_, v) -> type.arguments.getOrNull(1)?.type?.let { convert(v, it, what) } ?: v }
    else -> if (classifier.isInstance(value)) value else throw IllegalArgumentException("$what: expected ${classifier.simpleName}, got $value")
  }
}

private fun number(value: Any, what: String): Number =
  value as? Number ?: throw IllegalArgumentException("$what: expected a number, got $value")
