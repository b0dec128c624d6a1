// Launcher of the text-selection sheet (the host's part: Android, served by Robolectric, opens
// the activity for another app's PROCESS_TEXT). It starts the backend stand-in, stores config and
// session through the ViwaAnywhere module as the JS side does, launches ViwaAnywhereActivity with
// the selected text, presses buttons by their text, prints what the screen shows, writes a PNG and
// prints the activity's result.
//
// Arguments: TEXT [--mode plain|improve|grammar] [--editable] [--signed-out] [--quota N]
//   [--offline] [--off PATH]... [--entry bubble|lens|captions] [--dark] [--landscape]
//   [--context LINE] [--press LABEL]... [--png FILE]
package host

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import androidx.activity.compose.ComposeHost
import expo.modules.viwaanywhere.ViwaAnywhereActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object SheetStart {
  @JvmStatic
  fun main(args: Array<String>) {
    ExpoHostStart.launch(SheetRun::class.java, args.toList())
  }
}

/** A sheet opened the way Android opens it for another app's PROCESS_TEXT. */
class SheetSession(
  text: String,
  mode: String = "plain",
  editable: Boolean = false,
  signedIn: Boolean = true,
  aiQuota: Int = 20,
  offline: Boolean = false,
  context: String? = null,
  qualifiers: String? = null,
  entry: String? = null,
  switchedOff: List<String> = emptyList(),
) : AutoCloseable {
  val app = RuntimeEnvironment.getApplication()
  val backend = BackendServer(aiQuota)
  val host = ExpoHost(app)
  val controller: ActivityController<ViwaAnywhereActivity>

  init {
    qualifiers?.let { RuntimeEnvironment.setQualifiers(it) }
    backend.switchedOff += switchedOff
    host.call("ViwaAnywhere", "setConfig", if (offline) "http://127.0.0.1:1" else backend.url, "start")
    host.call("ViwaAnywhere", "setSession", if (signedIn) backend.issueToken() else null, "user-1", false)
    val component = when (mode) {
      "improve" -> "expo.modules.viwaanywhere.ViwaAnywhereImprove"
      "grammar" -> "expo.modules.viwaanywhere.ViwaAnywhereGrammar"
      else -> ViwaAnywhereActivity::class.java.name
    }
    val intent = Intent(Intent.ACTION_PROCESS_TEXT)
      .setComponent(ComponentName(app.packageName, component))
      .setType("text/plain")
      .putExtra(Intent.EXTRA_PROCESS_TEXT, text)
      .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, !editable)
    context?.let { intent.putExtra("expo.modules.viwaanywhere.CONTEXT", it) }
    entry?.let { intent.putExtra("expo.modules.viwaanywhere.ENTRY", it) }
    controller = Robolectric.buildActivity(ViwaAnywhereActivity::class.java, intent).setup()
    settle()
  }

  val activity: ViwaAnywhereActivity get() = controller.get()
  val screen: ComposeHost get() = activity.composeHost!!

  /** Lets requests, the main looper and the sheet's animations run for [millis]. */
  fun settle(millis: Long = 1500) {
    val end = System.currentTimeMillis() + millis
    do {
      shadowOf(Looper.getMainLooper()).idle()
      if (activity.isFinishing) return
      activity.composeHost?.render(50)
      Thread.sleep(20)
    } while (System.currentTimeMillis() < end)
  }

  fun texts(): List<String> = if (activity.isFinishing) emptyList() else screen.texts().map { it.first }

  /** Presses the button that shows [label]; false when the screen doesn't show it. */
  fun press(label: String): Boolean = screen.press(label).also { settle() }

  val result: Pair<Int, String?>
    get() = shadowOf(activity).let { it.resultCode to it.resultIntent?.getStringExtra(Intent.EXTRA_PROCESS_TEXT) }

  override fun close() {
    if (!activity.isDestroyed) controller.pause().stop().destroy()
    backend.close()
  }
}

/** The sheet start inside Robolectric: not a test, a start run through JUnit. */
@RunWith(RobolectricTestRunner::class)
class SheetRun {
  @Test
  fun run() {
    val args = ExpoHostStart.args()
    fun opt(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    fun all(name: String) = args.indices.filter { args[it] == name }.map { args[it + 1] }
    val qualifiers = listOfNotNull(if ("--landscape" in args) "land" else null, if ("--dark" in args) "night" else null)
    SheetSession(
      text = args.first(),
      mode = opt("--mode") ?: "plain",
      editable = "--editable" in args,
      signedIn = "--signed-out" !in args,
      aiQuota = opt("--quota")?.toInt() ?: 20,
      offline = "--offline" in args,
      context = opt("--context"),
      entry = opt("--entry"),
      switchedOff = all("--off"),
      qualifiers = qualifiers.takeIf { it.isNotEmpty() }?.joinToString("-", prefix = "+"),
    ).use { sheet ->
      println("screen: " + sheet.texts().joinToString(" | "))
      for (label in all("--press")) {
        if (sheet.activity.isFinishing) break
        println("press \"$label\": " + if (sheet.press(label)) "done" else "not on screen")
        println("screen: " + sheet.texts().joinToString(" | "))
      }
      if (!sheet.activity.isFinishing) {
        val png = File(opt("--png") ?: "target/sheet.png")
        png.parentFile?.mkdirs()
        png.writeBytes(sheet.screen.render())
        println("png: $png")
      }
      val (code, text) = sheet.result
      println("finishing: ${sheet.activity.isFinishing}; result: " + (if (code == Activity.RESULT_OK) "RESULT_OK" else "RESULT_CANCELED") + (text?.let { " text=\"$it\"" } ?: ""))
      shadowOf(sheet.activity).nextStartedActivity?.let { println("started: ${it.action} ${it.data} package=${it.`package`}") }
    }
  }
}
