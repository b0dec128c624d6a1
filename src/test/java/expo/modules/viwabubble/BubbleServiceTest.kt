/*
 * Tests the bubble's start and stop paths through the ViwaBubble module calls and the running
 * BubbleService. ServiceHost records the services that are started, and pump runs their queued
 * starts; tearDown destroys whatever is still up. Each test starts from an empty secure store,
 * with overlay permission granted unless it removes it, and signs in only when it needs to.
 * events() reads back, in order, the names of the events logged through takeEvents.
 */
package expo.modules.viwabubble

import android.app.Notification
import app.caption.MediaPauseController
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import expo.modules.viwaanywhere.AppStorage
import expo.modules.viwaanywhere.forgetSecureStore
import host.ExpoHost
import host.ServiceHost
import host.bubbleWindow
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BubbleServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var host: ExpoHost
  private val services = ServiceHost(app)

  @Before
  fun setUp() {
    forgetSecureStore()
    host = ExpoHost(app)
    ShadowSettings.setCanDrawOverlays(true)
  }

  @After
  fun tearDown() = services.destroyAll()

  private fun signIn() = host.call("ViwaAnywhere", "setSession", "tok", "user-1", false)

  /**
   * Fails unless exactly one service is running.
   */
  private fun service() = services.running.values.single().get() as BubbleService

  private fun bubble(): ViwaBubbleController = bubbleWindow(service())!!

  /**
   * takeEvents returns a JSON array of event objects, and only their names are kept, in order.
   */
  private fun events() = JSONArray(host.call("ViwaAnywhere", "takeEvents") as String).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } }

  @Test
  fun startNeedsOverlayPermission() {
    ShadowSettings.setCanDrawOverlays(false)
    // Without overlay permission, start returns false and no service start is queued.
    assertEquals(false, host.call("ViwaBubble", "start"))
    assertTrue(services.pump().isEmpty())
  }

  @Test
  fun signedOutStartShowsLoginAndStops() {
    // Signed out, start still returns true, but pump finds no service: the user gets a toast, the
    // bubble deep link opens, and only the login event is logged.
    assertEquals(true, host.call("ViwaBubble", "start"))
    assertTrue(services.pump().isEmpty())
    assertEquals("Sign in to use the bubble", ShadowToast.getTextOfLatestToast())
    assertEquals("viwaapp://bubble", shadowOf(app).nextStartedActivity.dataString)
    assertEquals(listOf("anywhere_bubble_login_shown"), events())
  }

  @Test
  fun signedInStartShowsTheNotificationAndTheBubbleUntilStopped() {
    signIn()
    assertEquals(true, host.call("ViwaBubble", "start"))
    services.pump()
    assertEquals(true, host.call("ViwaBubble", "isRunning"))
    val notification: Notification = shadowOf(service()).lastForegroundNotification
    // The foreground notification carries exactly one action, titled Stop.
    assertEquals("Stop", notification.actions.single().title)
    assertTrue(bubble().isAttached)
    // Started from settings, the bubble waits until the app's own screens are gone.
    assertTrue(bubble().suspended)
    host.call("ViwaBubble", "stop")
    services.pump()
    assertEquals(false, host.call("ViwaBubble", "isRunning"))
    // The enabled and disabled events are logged in that order, and nothing else is logged.
    assertEquals(listOf("anywhere_bubble_enabled", "anywhere_bubble_disabled"), events())
  }

  @Test
  fun notificationStopAndTileStopTheBubble() {
    signIn()
    host.call("ViwaBubble", "start")
    services.pump()
    // Sending the Stop action's PendingIntent stops the service.
    shadowOf(service()).lastForegroundNotification.actions.single().actionIntent.send()
    services.pump()
    assertFalse(BubbleService.isServiceRunning)

    // The quick-settings tile toggles the service: the first click starts the bubble and the
    // second stops it.
    val tile = org.robolectric.Robolectric.buildService(BubbleTileService::class.java).create().get()
    tile.onClick()
    services.pump()
    assertTrue(BubbleService.isServiceRunning)
    tile.onClick()
    services.pump()
    assertFalse(BubbleService.isServiceRunning)
  }

  @Test
  fun dropOnTheCloseTargetDismissesButNotElsewhere() {
    signIn()
    BubbleService.startService(app, "app")
    services.pump()
    val b = bubble()
    // Read by reflection so the drag can end exactly on the close target's centre.
    val target = ViwaBubbleController::class.java.getDeclaredField("closeTarget").apply { isAccessible = true }.get(b) as app.caption.CloseBubbleOverlay
    // Moves the bubble's centre to x, y with a press in its centre.
    fun drag(toX: Float, toY: Float) {
      val t = SystemClock.uptimeMillis()
      val x0 = b.params.x + b.params.width / 2f
      val y0 = b.params.y + b.params.height / 2f
      b.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0))
      // The finger first moves 30 px on each axis and then jumps to the target, and the lift comes
      // 40 ms after the last move.
      b.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x0 + 30, y0 + 30, 0))
      b.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, toX, toY, 0))
      b.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0))
      services.pump()
    }
    drag(40f, 40f)
    assertTrue(BubbleService.isServiceRunning)
    // Dropped away from the target, the service keeps running and the bubble's centre lands within
    // 1 px of x 40.
    assertEquals(40f, b.params.x + b.params.width / 2f, 1f)
    drag(target.centerX.toFloat(), target.centerY.toFloat())
    assertFalse(BubbleService.isServiceRunning)
  }

  @Test
  fun bubbleIsSuspendedWhileTheAppsOwnScreensAreUp() {
    signIn()
    BubbleService.startService(app, "app")
    services.pump()
    assertFalse(bubble().suspended)
    // While an activity of the app is up, the bubble is suspended; pausing and stopping that
    // activity lifts the suspension.
    val screen = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup()
    assertTrue(bubble().suspended)
    screen.pause().stop()
    assertFalse(bubble().suspended)
  }

  @Test
  fun settingsHelpers() {
    // Nothing is playing under Robolectric, so there is nothing to pause and the call returns
    // false.
    assertFalse(MediaPauseController(app).pauseMusicIfPlaying())
    assertEquals(true, host.call("ViwaBubble", "openOverlaySettings"))
    // The overlay settings screen opens for this package through a package: URI.
    assertEquals("package:${app.packageName}", shadowOf(app).nextStartedActivity.dataString)
    // openInPackage returns true and pins the view intent to the package it is given.
    assertEquals(true, host.call("ViwaBubble", "openInPackage", "https://example.org/x", "org.example"))
    assertEquals("org.example", shadowOf(app).nextStartedActivity.`package`)
  }
}
