// Launcher of the text-selection sheet (the host's part: Android, served by Robolectric, opens
// the activity for another app's PROCESS_TEXT). It starts the backend stand-in, stores config and
// session through the ViwaAnywhere module as the JS side does, launches ViwaAnywhereActivity with
// the selected text, presses buttons by their text, prints what the screen shows and what the
// phone's text-to-speech engine is asked to say, writes a PNG and prints the activity's result;
// then, the sheet closed, it makes the calls the JS side makes then.
//
// Arguments: TEXT [--mode plain|improve|grammar] [--editable] [--signed-out] [--quota N]
//   [--offline] [--off PATH]... [--entry bubble|lens|captions] [--dark] [--landscape]
//   [--context LINE] [--press LABEL]... [--png FILE] [--expiring] [--tunnel] [--prefer-tunnel]
// --expiring: the backend stops accepting the token once it has answered the card; --tunnel: the
// backend stand-in is also the tunnel route (setRoutes), --prefer-tunnel: and it is preferred.
package host

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.geometry.Rect
import androidx.lifecycle.lifecycleScope
import expo.modules.viwaanywhere.ViwaAnywhereActivity
import java.io.File
import java.time.Duration
import kotlinx.coroutines.job
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech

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
  expiring: Boolean = false,
  tunnel: Boolean = false,
  preferTunnel: Boolean = false,
) : AutoCloseable {
  val app = RuntimeEnvironment.getApplication()
  val backend = BackendServer(aiQuota, expiring)
  val host = ExpoHost(app)
  val controller: ActivityController<ViwaAnywhereActivity>

  init {
    qualifiers?.let { RuntimeEnvironment.setQualifiers(it) }
    backend.switchedOff += switchedOff
    host.call("ViwaAnywhere", "setConfig", if (offline) "http://127.0.0.1:1" else backend.url, "start")
    host.call("ViwaAnywhere", "setSession", if (signedIn) backend.issueToken() else null, "user-1", false)
    if (tunnel || preferTunnel) host.call("ViwaAnywhere", "setRoutes", backend.url, preferTunnel)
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

  /**
   * Runs the main looper and the screen a frame (16 ms) at a time, no faster than the display, until
   * the requests are answered (the activity's coroutines are done) and what the screen shows, its
   * texts and where they stand, is still for 25 frames and a second of wall time (the sheet's
   * effects wait on the wall clock). A timer, such as the saved moment's bar, may still run. At most 30 s.
   */
  fun settle() {
    val end = System.currentTimeMillis() + 30_000
    var quietSince = System.currentTimeMillis()
    var quietFrames = 0
    var shown: List<Pair<String, Rect>>? = null
    while (System.currentTimeMillis() < end) {
      val frame = System.currentTimeMillis()
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
      SpeechDevice.speaker()
      if (activity.isFinishing) return
      val screen = activity.composeHost ?: return
      screen.render(16)
      val now = screen.texts()
      if (activity.lifecycleScope.coroutineContext.job.children.any { it.isActive } || now != shown) {
        quietSince = System.currentTimeMillis()
        quietFrames = 0
      } else if (++quietFrames >= 25 && System.currentTimeMillis() - quietSince >= 1000) return
      shown = now
      Thread.sleep((frame + 16 - System.currentTimeMillis()).coerceAtLeast(0))
    }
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
    val sheet = SheetSession(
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
      expiring = "--expiring" in args,
      tunnel = "--tunnel" in args,
      preferTunnel = "--prefer-tunnel" in args,
    )
    var spoken = 0
    val host = sheet.use {
      println("screen: " + sheet.texts().joinToString(" | "))
      for (label in all("--press")) {
        if (sheet.activity.isFinishing) break
        println("press \"$label\": " + if (sheet.press(label)) "done" else "not on screen")
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it) }?.run {
          spokenTextList.drop(spoken).forEach { println("spoke: $it ($currentLanguage)") }
          spoken = spokenTextList.size
        }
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
      sheet.host
    }
    // The sheet has closed: what the JS side reads next.
    for (call in listOf("takeEvents", "takeBoxChanged", "takePendingSave")) println("ViwaAnywhere.$call -> " + ExpoHost.json(host.call("ViwaAnywhere", call)))
  }
}
