// Launcher for the Expo host stand-in (host.ExpoHost): runs module calls under Robolectric, which
// serves Android here. Arguments: calls such as `ViwaAnywhere.setConfig '["http://x/", "dev"]'`
// (a call, then optionally its arguments as a JSON array), or `--file F` with one such call a line.
// A module's view: `M.props '{JSON object}'` mounts it (once) and commits the props; `M.f [args]`
// calls the view's function f when the module has none; then `tap X,Y`, `drag X,Y X,Y...`,
// `wait MS`, `play MS` (a video player as the view's `player` prop, playing from MS), `pause`,
// `png FILE`. A home-screen widget: `place NAME W,H` (dp) places one of the app's provider NAME and
// prints its id; `png FILE` then draws it. Prints each result and every event. `wait` lets the time
// pass at the wall clock's pace. Options (before the calls): `--pack installed|pending|missing|
// unsupported` (the on-device speech recogniser; unsupported, none, when not given), `--mic WAV`
// (what the microphone hears), `--models DIR` (the model host serves DIR's files; `{models}` in a
// call stands for its URL) with `--slow` (1 KB every 50 ms). A take's WAV is kept under target/.
// `NOW`, `NOW+MS` or `NOW-MS` in a call's arguments is the wall clock's time in epoch ms when it is
// made. Alarms fire as they fall due and are printed, with those set; `leave` is the user leaving
// the app (its process in the background, the modules told), `back` coming back to it.
package host

import android.app.Activity
import android.app.Application
import android.view.View
import expo.modules.video.player.VideoPlayer
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import kotlin.system.exitProcess

object ExpoHostStart {
  @JvmStatic
  fun main(args: Array<String>) {
    val file = args.indexOf("--file")
    launch(ExpoHostRun::class.java, if (file < 0) args.toList() else args.take(file) + File(args[file + 1]).readLines().flatMap { split(it) } + args.drop(file + 2))
  }

  /** Splits a line of a calls file into the call and its JSON arguments, or a gesture into its words. */
  private fun split(line: String): List<String> = line.trim().let { l ->
    if (l.isEmpty() || l.startsWith("#")) emptyList()
    else if (!l.substringBefore(' ').contains('.')) l.split(Regex("\\s+"))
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
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExpoHostRun {
  @Test
  fun run() {
    val given = ExpoHostStart.args()
    fun opt(name: String) = given.indexOf(name).takeIf { it >= 0 }?.let { given[it + 1] }
    SpeechDevice.recognizer(opt("--pack") ?: "unsupported")
    opt("--mic")?.let { SpeechDevice.microphone(File(it)) }
    val models = opt("--models")?.let { dir ->
      BackendServer().apply { File(dir).listFiles()!!.filter { it.isFile }.forEach { files[it.name] = it.readBytes() }; slowFiles = "--slow" in given }
    }
    val valued = setOf("--pack", "--mic", "--models")
    val words = given.filterIndexed { i, w -> w != "--slow" && w !in valued && given.getOrNull(i - 1) !in valued }
      .map { if (models == null) it else it.replace("{models}", models.url + "/models") }
    val host = ExpoHost(RuntimeEnvironment.getApplication() as Application)
    val phone = PhoneSystem(RuntimeEnvironment.getApplication())
    host.whileWaiting = { SpeechDevice.answer(); phone.tick() }
    println("modules: " + host.modules.keys.joinToString(", "))
    models?.let { println("model host: ${it.url}/models/ serves " + it.files.keys.sorted().joinToString(", ")) }
    var requestsSeen = 0
    var mounted: Pair<String, View>? = null
    var player: VideoPlayer? = null
    var widget: Int? = null
    fun view(module: String) = mounted?.second
      ?: host.mountView(module, Robolectric.buildActivity(Activity::class.java).setup().get()).also { mounted = module to it }
    fun points(from: Int) = words.drop(from).takeWhile { it.matches(Regex("-?[0-9.]+,-?[0-9.]+")) }
    var i = 0
    while (i < words.size) {
      val seen = host.events.size
      val from = i
      val word = words[i++]
      val arg = words.getOrNull(i)?.takeIf { word.contains('.') && (it.startsWith("[") || it.startsWith("{")) }?.also { i++ }
        ?.replace(Regex("\\bNOW([+-][0-9]+)?\\b")) { (System.currentTimeMillis() + (it.groupValues[1].toLongOrNull() ?: 0)).toString() }
      val args = arg?.takeIf { it.startsWith("[") }?.let { ExpoHost.parseArgs(it) } ?: emptyList()
      val result = runCatching {
        when (word) {
          "tap", "drag" -> points(i).also { i += it.size }.flatMap { it.split(',').map(String::toFloat) }.toFloatArray()
            .let { host.touch(mounted!!.second, *it) }
          "wait" -> host.advance(words[i++].toLong(), paced = true)
          "play" -> (player ?: VideoPlayer().also { p -> player = p; host.setProps(mounted!!.first, mounted!!.second, mapOf("player" to p)) })
            .player.run { seekTo(words[i++].toLong()); play() }
          "pause" -> player?.player?.pause()
          "leave" -> { phone.visible(false); host.enterBackground() }
          "back" -> phone.visible(true)
          "place" -> host.placeWidget(words[i++], words[i].substringBefore(',').toInt(), words[i++].substringAfter(',').toInt()).also { widget = it }
          "png" -> File(words[i++]).also { it.absoluteFile.parentFile.mkdirs() }.writeBytes(host.render(mounted?.second ?: host.widgetView(widget!!)))
          else -> {
            val (module, function) = word.split('.', limit = 2)
            val definition = host.modules[module]
            when {
              function == "props" -> host.setProps(module, view(module), ExpoHost.parseArgs("[$arg]")[0] as Map<String, Any?>)
              definition?.view != null && function !in definition.functions -> host.callView(module, function, view(module), *args.toTypedArray())
              else -> host.call(module, function, *args.toTypedArray())
            }
          }
        }
      }
      println(if (!word.contains('.')) words.subList(from, i).joinToString(" ") + result.fold({ if (it is Int) " -> $it" else "" }, { " -> error: ${it.message}" })
        else "$word(${arg?.removeSurrounding("[", "]").orEmpty()}) -> " + result.fold({ ExpoHost.json(it) }, { "error: ${it.message}" }))
      phone.tick()
      phone.log.forEach { println("  $it") }.also { phone.log.clear() }
      host.events.drop(seen).forEach { e ->
        println("  event ${e.module}.${e.name} ${ExpoHost.json(e.body)}")
        (e.body?.get("uri") as? String)?.takeIf { it.startsWith("file:") && it.endsWith(".wav") }?.let { keep(File(java.net.URI(it))) }
      }
      models?.requests?.let { r -> synchronized(r) { r.drop(requestsSeen).also { requestsSeen = r.size } } }
        ?.forEach { println("  model host: " + it.split(' ').filter(String::isNotEmpty).joinToString(" ")) }
    }
    models?.close()
  }

  /** Keeps a take's WAV under target/, where it outlives the run, and prints its header. */
  private fun keep(wav: File) {
    val copy = wav.copyTo(File(System.getProperty("start.dir", "."), "target/${wav.name}"), overwrite = true)
    val bytes = copy.readBytes()
    val header = java.nio.ByteBuffer.wrap(bytes, 0, 44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    println("  kept: $copy (${String(bytes, 8, 4)}, ${header.getShort(22)} channel, ${header.getInt(24)} Hz, " +
      "${header.getShort(34)}-bit, ${header.getInt(40)} bytes of data: ${header.getInt(40) * 1000L / header.getInt(28)} ms)")
  }
}
