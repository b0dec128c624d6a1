// Launcher for the Expo host stand-in (host.ExpoHost): runs module calls under Robolectric, which
// serves Android here. Arguments: calls such as `ViwaAnywhere.setConfig '["http://x/", "dev"]'`
// (a call, then optionally its arguments as a JSON array), or `--file F` with one such call a line.
// Prints each result and every event.
package host

import android.app.Application
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.system.exitProcess

object ExpoHostStart {
  @JvmStatic
  fun main(args: Array<String>) {
    launch(ExpoHostRun::class.java, if (args.firstOrNull() == "--file") File(args[1]).readLines().flatMap { split(it) } else args.toList())
  }

  /** Splits a line of a calls file into the call and its JSON arguments. */
  private fun split(line: String): List<String> = line.trim().let { l ->
    if (l.isEmpty() || l.startsWith("#")) emptyList()
    else l.indexOf(' ').let { if (it < 0) listOf(l) else listOf(l.substring(0, it), l.substring(it + 1).trim()) }
  }

  /** Runs the one test of [type] (a start) under JUnit with [args]; its failure is printed. */
  fun launch(type: Class<*>, args: List<String>): Nothing {
    System.setProperty("start.calls", org.json.JSONArray(args).toString())
    val result = JUnitCore().run(type)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
  }

  /** The arguments [launch] hands the start inside Robolectric. */
  fun args(): List<String> =
    org.json.JSONArray(System.getProperty("start.calls")).let { a -> (0 until a.length()).map { a.getString(it) } }
}

/** The host start inside Robolectric: not a test, a start run through JUnit. */
@RunWith(RobolectricTestRunner::class)
class ExpoHostRun {
  @Test
  fun run() {
    val words = ExpoHostStart.args()
    val host = ExpoHost(RuntimeEnvironment.getApplication() as Application)
    println("modules: " + host.modules.keys.joinToString(", "))
    var i = 0
    while (i < words.size) {
      val (module, function) = words[i].split('.', limit = 2)
      val args = words.getOrNull(i + 1)?.takeIf { it.startsWith("[") }?.also { i++ }?.let { ExpoHost.parseArgs(it) } ?: emptyList()
      i++
      val seen = host.events.size
      val result = runCatching { host.call(module, function, *args.toTypedArray()) }
      println("$module.$function(${ExpoHost.json(args).removeSurrounding("[", "]")}) -> " +
        result.fold({ ExpoHost.json(it) }, { "error: ${it.message}" }))
      host.events.drop(seen).forEach { println("  event ${it.module}.${it.name} ${ExpoHost.json(it.body)}") }
    }
  }
}
