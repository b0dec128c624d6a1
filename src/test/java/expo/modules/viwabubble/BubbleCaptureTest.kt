/*
 * Runs the real BubbleService with shadowed media projection, display and image reader, under
 * native graphics so that drawn text renders real pixels for OCR. frame() draws a screen image,
 * saves it as a PNG and publishes its path through the bubble.frame property for the capture to
 * read. Tests tap or drag the bubble, answer the consent activity, then poll for the toast that
 * reports the outcome and for the events logged in AppStorage. The picker tests skip the service:
 * they store a capture in CaptureStore and then open BubbleCaptureActivity on it. Each test must
 * set its frame before tapping, because the capture runs after consent.
 */
package expo.modules.viwabubble

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import expo.modules.viwaanywhere.AppStorage
import expo.modules.viwaanywhere.forgetSecureStore
import expo.modules.viwaanywhere.ViwaAnywhereActivity
import host.ExpoHost
import host.ServiceHost
import host.bubbleWindow
import host.ShadowCaptureDisplay
import host.ShadowCaptureImageReader
import host.ShadowCaptureProjection
import host.ShadowCaptureProjectionManager
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowCaptureProjectionManager::class, ShadowCaptureProjection::class, ShadowCaptureDisplay::class, ShadowCaptureImageReader::class])
class BubbleCaptureTest {
  private val app = RuntimeEnvironment.getApplication()
  private val services = ServiceHost(app)

  @Before
  fun setUp() {
    // Clears stored secrets so no session from an earlier test leaks in, then signs in as a
    // non-premium user before the service starts.
    forgetSecureStore()
    ExpoHost(app).call("ViwaAnywhere", "setSession", "tok", "user-1", false)
    ShadowSettings.setCanDrawOverlays(true)
    BubbleService.startService(app, "app")
    // pump runs the queued start, so that exactly one BubbleService is running when bubble() looks
    // it up.
    services.pump()
  }

  @After
  fun tearDown() {
    services.destroyAll()
    // Clearing the path keeps a later test from capturing this test's image.
    System.clearProperty("bubble.frame")
  }

  /**
   * Lines are drawn in black 28 px text at x 20; the first baseline is at y 160 and each later
   * line is 60 px lower, on a bitmap the size of the display.
   */
  private fun frame(background: Int, vararg lines: String): Bitmap {
    val metrics = app.resources.displayMetrics
    val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(background)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 28f }
    lines.forEachIndexed { i, text -> canvas.drawText(text, 20f, 160f + 60f * i, paint) }
    // The PNG is saved at quality 100 with no loss, and the bitmap is also returned for tests that
    // run OCR on it directly.
    val file = File.createTempFile("frame", ".png")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    System.setProperty("bubble.frame", file.path)
    return bitmap
  }

  /**
   * Fails unless exactly one service is running and it has a bubble window.
   */
  private fun bubble() = bubbleWindow(services.running.values.single().get() as BubbleService)!!

  /**
   * The press and the lift are 40 ms apart at one point, 20 px inside the bubble's top-left
   * corner, which keeps the gesture a tap.
   */
  private fun tapBubble() {
    val bubble = bubble()
    val t = SystemClock.uptimeMillis()
    val x = bubble.params.x + 20f
    val y = bubble.params.y + 20f
    bubble.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
    bubble.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0))
    // Advances the main looper by 300 ms, so work that the tap posted with a delay of up to that
    // long gets to run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
  }

  /** A finger pressed in the bubble's centre, moved to x, y and lifted there. */
  private fun dragBubble(toX: Float, toY: Float) {
    val bubble = bubble()
    val t = SystemClock.uptimeMillis()
    val x = bubble.params.x + bubble.params.width / 2f
    val y = bubble.params.y + bubble.params.height / 2f
    bubble.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
    // A single MOVE goes straight to the target 40 ms after the press, and the lift follows 40 ms
    // later.
    bubble.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, toX, toY, 0))
    bubble.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, toX, toY, 0))
  }

  /** The system's consent dialog, answered by the run. */
  private fun answerConsent(granted: Boolean) {
    // The bubble must have launched ProjectionConsentActivity. Building that activity runs its
    // request for a result, and the request is answered here with OK or CANCELED.
    val consent = shadowOf(app).nextStartedActivity
    assertEquals(ProjectionConsentActivity::class.java.name, consent.component!!.className)
    val activity = Robolectric.buildActivity(ProjectionConsentActivity::class.java, consent).setup().get()
    val asked = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(asked.intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent())
    // pump delivers to the service whatever the consent answer started.
    services.pump()
  }

  private fun awaitToast(): String {
    // The service waits 350 ms for the consent screen to leave; the capture and OCR then run in
    // real time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    // Polls for up to 20 s of wall time, idling the main looper and pumping services, until a
    // toast appears; it returns an empty string if none does.
    val end = System.currentTimeMillis() + 20_000
    while (ShadowToast.shownToastCount() == 0 && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      services.pump()
      Thread.sleep(20)
    }
    return ShadowToast.getTextOfLatestToast() ?: ""
  }

  @Test
  fun refusedConsentSaysSo() {
    tapBubble()
    answerConsent(granted = false)
    // A refusal ends the capture with a toast and nothing is read.
    assertEquals("Screen capture was refused", awaitToast())
  }

  @Test
  fun grantedConsentCapturesAndReadsTheScreen() {
    frame(Color.WHITE, "Reading books daily helps")
    tapBubble()
    answerConsent(granted = true)
    // The dictionary's file names are hidden strings, so the predicate knows no word and the
    // screen reads as having no English text.
    assertEquals("No English text on the screen", awaitToast())
    val events = AppStorage.drainEvents(app)
    // drainEvents returns the logged events as one string, so contains looks for the event name,
    // and the same string serves as the failure message.
    assertTrue(events, events.contains("anywhere_bubble_ocr_empty"))
  }

  @Test
  fun blackFrameIsTakenForDrm() {
    // An all-black frame with no text is taken to mean that the app on screen blocks capture.
    frame(Color.BLACK)
    tapBubble()
    answerConsent(granted = true)
    assertEquals("This app blocks screen capture", awaitToast())
  }

  @Test
  fun lensAsksForCaptureThenReadsUnderTheFinger() {
    frame(Color.WHITE, "Reading books daily helps")
    // Dropping the bubble on the first line's baseline, at y 160, starts the lens. With no capture
    // permission yet, this first drag only asks for consent and then reports that it is ready.
    dragBubble(100f, 160f)
    answerConsent(granted = true)
    assertEquals("Screen capture is ready: press again", ShadowToast.getTextOfLatestToast())
    // Resetting the toasts makes awaitToast wait for the lens result instead of returning the
    // ready message.
    ShadowToast.reset()
    // This second drop is placed relative to where the bubble now sits, 80 px to its left and 60
    // px below its top.
    dragBubble(bubble().params.x - 80f, bubble().params.y + 60f)
    // The word under the finger fails the dictionary predicate (hidden file names): empty lens.
    assertEquals("No word under the lens", awaitToast())
    assertTrue(AppStorage.drainEvents(app).contains("\"outcome\":\"empty\""))
  }

  @Test
  fun aLensDroppedOnTheCloseTargetClosesTheBubble() {
    frame(Color.WHITE, "Reading books daily helps")
    dragBubble(100f, 160f)
    answerConsent(granted = true)
    // Reads the private closeTarget by reflection, so the lens can be dropped exactly on the
    // centre of the close target.
    val target = ViwaBubbleController::class.java.getDeclaredField("closeTarget").apply { isAccessible = true }.get(bubble()) as app.caption.CloseBubbleOverlay
    dragBubble(target.centerX.toFloat(), target.centerY.toFloat())
    services.pump()
    // A lens dropped on the target stops the service and logs the outcome as cancelled instead of
    // running a read.
    assertFalse(BubbleService.isServiceRunning)
    assertTrue(AppStorage.drainEvents(app).contains("\"outcome\":\"cancelled\""))
  }

  @Test
  fun pickerOpensTheSheetWithThePickedWordAndItsLine() {
    val shot = frame(Color.WHITE, "Reading books daily helps")
    // Runs OCR directly on the drawn frame and accepts every word, to get the line and word boxes
    // that the picker will show.
    val lines = runBlocking { OcrEngine().recognize(shot, 0) { true } }.lines
    // Stores an immutable copy as the current capture, which BubbleCaptureActivity reads when it
    // is set up.
    CaptureStore.replaceCapture(CaptureStore.Capture(shot.copy(Bitmap.Config.ARGB_8888, false), lines))
    val picker = Robolectric.buildActivity(BubbleCaptureActivity::class.java).setup().get()
    // Index 1 of "Reading books daily helps" is "books".
    val word = lines[0].words[1]
    picker.composeHost!!.render(100)
    picker.composeHost!!.tap(word.box.exactCenterX(), word.box.exactCenterY())
    // The picked word goes to the sheet as the process text, its whole OCR line as the context and
    // "bubble" as the entry, and the picker finishes.
    val sheet = shadowOf(app).nextStartedActivity
    assertEquals(ViwaAnywhereActivity::class.java.name, sheet.component!!.className)
    assertEquals("books", sheet.getStringExtra(Intent.EXTRA_PROCESS_TEXT))
    assertEquals(lines[0].text, sheet.getStringExtra("expo.modules.viwaanywhere.CONTEXT"))
    assertEquals("bubble", sheet.getStringExtra("expo.modules.viwaanywhere.ENTRY"))
    assertTrue(picker.isFinishing)
  }

  @Test
  fun dragPicksARunOfWords() {
    val shot = frame(Color.WHITE, "Reading books daily helps")
    val lines = runBlocking { OcrEngine().recognize(shot, 0) { true } }.lines
    // Each opening puts a fresh copy of the capture back in place before the activity is built.
    fun openPicker(): BubbleCaptureActivity {
      CaptureStore.replaceCapture(CaptureStore.Capture(shot.copy(Bitmap.Config.ARGB_8888, false), lines))
      return Robolectric.buildActivity(BubbleCaptureActivity::class.java).setup().get().also { it.composeHost!!.render(100) }
    }
    val words = lines[0].words
    // A drag from the first word's centre to the third's picks all three words, and they are sent
    // joined by single spaces.
    openPicker().composeHost!!.drag(words[0].box.exactCenterX(), words[0].box.exactCenterY(), words[2].box.exactCenterX(), words[2].box.exactCenterY())
    assertEquals(words.take(3).joinToString(" ") { it.text }, shadowOf(app).nextStartedActivity.getStringExtra(Intent.EXTRA_PROCESS_TEXT))
  }
}
