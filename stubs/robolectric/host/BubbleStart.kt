// Launcher of the floating bubble (the host's part: Android, served by Robolectric, runs the
// service and its overlay windows). It stores a session through the ViwaAnywhere module, calls
// ViwaBubble.start as the JS side does, performs the gestures named on the command line on the
// bubble window, prints what shows (toasts, notification, windows, started activities) and writes
// a PNG of the bubble window.
//
// Arguments: [--signed-out] [--no-overlay] [--stay-in-app] [--frame IMAGE] [--refuse] then
//   gestures in order: tap | long-press | drag X,Y | stop; [--png FILE]. The screen-capture
//   consent is granted (or refused with --refuse); IMAGE is what the screen shows.
package host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import expo.modules.viwabubble.BubbleService
import expo.modules.viwabubble.ProjectionConsentActivity
import expo.modules.viwabubble.ViwaBubbleController
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/** The bubble window a running service shows (the service keeps it private), as a host sees it. */
fun bubbleWindow(service: BubbleService): ViwaBubbleController? =
  BubbleService::class.java.getDeclaredField("bubble").apply { isAccessible = true }.get(service) as ViwaBubbleController?

object BubbleStart {
  @JvmStatic
  fun main(args: Array<String>) {
    ExpoHostStart.launch(BubbleRun::class.java, args.toList())
  }
}

/** The bubble start inside Robolectric: not a test, a start run through JUnit. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowCaptureProjectionManager::class, ShadowCaptureProjection::class, ShadowCaptureDisplay::class, ShadowCaptureImageReader::class])
class BubbleRun {
  private var refuse = false
  private val app = RuntimeEnvironment.getApplication()
  private val services = ServiceHost(app)

  private fun bubble(): ViwaBubbleController? = (services.running[BubbleService::class.java.name]?.get() as BubbleService?)?.let(::bubbleWindow)

  /** Lets the service's timers and the capture run (up to [seconds]) until a toast or a screen shows. */
  private fun settle(seconds: Int = 15) {
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400))
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
      // The main looper's clock moves with real time, so animations and timeouts run as on a device.
      shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
      services.pump()
      val started = shadowOf(app).nextStartedActivity
      // The system's own consent screen, opened by ProjectionConsentActivity, is answered there.
      if (started != null && started.component?.packageName == "com.android.systemui") continue
      if (started != null) {
        println("  started: ${started.component?.className ?: started.action} ${started.dataString ?: ""}" +
          (started.getStringExtra(android.content.Intent.EXTRA_PROCESS_TEXT)?.let { " text=\"$it\"" } ?: ""))
        if (started.component?.className == ProjectionConsentActivity::class.java.name) {
          // The system's consent dialog, answered by the run.
          val consent = org.robolectric.Robolectric.buildActivity(ProjectionConsentActivity::class.java, started).setup().get()
          val asked = shadowOf(consent).nextStartedActivityForResult
          shadowOf(consent).receiveResult(asked.intent, if (refuse) android.app.Activity.RESULT_CANCELED else android.app.Activity.RESULT_OK, android.content.Intent())
          println("  consent: " + if (refuse) "refused" else "granted")
          shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400))
          continue
        }
        return
      }
      if (ShadowToast.shownToastCount() > 0) return
      Thread.sleep(20)
    }
  }

  private fun report() {
    services.pump()
    if (ShadowToast.shownToastCount() > 0) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
    ShadowToast.reset()
    generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("  started: ${it.component?.className ?: it.action} ${it.dataString ?: ""}") }
    val service = services.running[BubbleService::class.java.name]?.get()
    println("  running: ${BubbleService.isServiceRunning}" + (service?.let { s ->
      shadowOf(s).lastForegroundNotification?.let { n -> "; notification: \"${n.extras.getString("android.title")}\" / \"${n.extras.getString("android.text")}\" actions=${n.actions?.map { it.title }}" } ?: ""
    } ?: ""))
    val windows = (org.robolectric.shadow.api.Shadow.extract<Any>(app.getSystemService(WindowManager::class.java)) as org.robolectric.shadows.ShadowWindowManagerImpl).views
    println("  windows: " + windows.joinToString { "${it.javaClass.simpleName}(${(it.layoutParams as? WindowManager.LayoutParams)?.let { p -> "${p.x},${p.y}" }} alpha=${it.alpha})" })
    bubble()?.let { println("  bubble: mood=${it.mood} suspended=${it.suspended}") }
  }

  private fun touch(view: View, action: Int, x: Float, y: Float, at: Long) {
    view.dispatchTouchEvent(MotionEvent.obtain(at, SystemClock.uptimeMillis(), action, x, y, 0))
  }

  @Test
  fun run() {
    val args = ExpoHostStart.args()
    val host = ExpoHost(app)
    ShadowSettings.setCanDrawOverlays("--no-overlay" !in args)
    refuse = "--refuse" in args
    args.indexOf("--frame").takeIf { it >= 0 }?.let { System.setProperty("bubble.frame", args[it + 1]) }
    if ("--signed-out" !in args) host.call("ViwaAnywhere", "setSession", "start-token", "user-1", false)
    // JS calls start from the app's own settings screen (a plain activity stands for the React
    // Native host's), and then the user leaves the app, which lets the bubble show.
    val appScreen = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup()
    println("ViwaBubble.start -> " + ExpoHost.json(host.call("ViwaBubble", "start")))
    services.pump()
    if ("--stay-in-app" !in args) appScreen.pause().stop()
    report()
    var i = 0
    while (i < args.size) {
      val word = args[i++]
      val b = bubble()
      when (word) {
        "--png", "--frame" -> i++
        "stop" -> println("ViwaBubble.stop -> " + ExpoHost.json(host.call("ViwaBubble", "stop")))
        "tap", "long-press", "drag" -> {
          if (b == null) { println("$word: no bubble"); continue }
          val x0 = b.params.x + b.params.width / 2f
          val y0 = b.params.y + b.params.height / 2f
          val t = SystemClock.uptimeMillis()
          touch(b.view, MotionEvent.ACTION_DOWN, x0, y0, t)
          when (word) {
            "long-press" -> shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800))
            "drag" -> {
              val (x, y) = args[i++].split(',').map { it.toFloat() }
              touch(b.view, MotionEvent.ACTION_MOVE, x0 + 30, y0 + 30, t)
              touch(b.view, MotionEvent.ACTION_MOVE, x, y, t)
            }
          }
          val (ux, uy) = if (word == "drag") args[i - 1].split(',').map { it.toFloat() } else listOf(x0, y0)
          touch(b.view, MotionEvent.ACTION_UP, ux, uy, t)
          println(word + (if (word == "drag") " ${args[i - 1]}" else "") + ":")
          settle()
        }
        else -> continue
      }
      report()
    }
    bubble()?.let { b ->
      val png = File(args.indexOf("--png").takeIf { it >= 0 }?.let { args[it + 1] } ?: "target/bubble.png")
      png.parentFile?.mkdirs()
      val bitmap = Bitmap.createBitmap(b.params.width, b.params.height, Bitmap.Config.ARGB_8888)
      b.view.layout(0, 0, b.params.width, b.params.height)
      b.view.draw(Canvas(bitmap))
      png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
      println("png: $png")
    }
    services.destroyAll()
  }
}
