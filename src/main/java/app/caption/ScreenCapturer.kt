/*
 * Grabs single screen frames from a consented MediaProjection and turns them into bitmaps. start
 * registers a stop callback and creates an auto-mirroring virtual display sized to the current
 * screen with no surface. captureFrame then resizes it if the screen changed, points it at a fresh
 * ImageReader until one image arrives or the timeout passes, and detaches it again. Projection and
 * reader callbacks run on one dedicated handler thread. release tears everything down, and a stop
 * of the projection itself also triggers it, followed by onStopped.
 */
package app.caption

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Captures the screen on demand via a VirtualDisplay feeding an ImageReader.
 * The VirtualDisplay is only attached to the ImageReader surface for the single
 * frame we want, then detached.
 *
 * Must be started with a MediaProjection that already has consent.
 * onStopped fires when the projection stops.
 */
class ScreenCapturer(
  context: Context,
  val projection: MediaProjection,
  private val onStopped: () -> Unit,
) {

  private val windowManager = context.getSystemService(WindowManager::class.java)
  private val densityDpi: Int = context.resources.displayMetrics.densityDpi

  /**
   * Background thread that delivers the projection callback, virtual display events and
   * image-available events; it is quit at the end of release.
   */
  private val thread = HandlerThread("viwa-bubble-capture").apply { start() }
  private val handler = Handler(thread.looper)

  private var virtualDisplay: VirtualDisplay? = null
  private var imageReader: ImageReader? = null
  private var width = 0
  private var height = 0
  /**
   * Guards release so that teardown runs only once, whether release is called directly or from
   * onStop.
   */
  private var released = false

  private val callback = object : MediaProjection.Callback() {
    override fun onStop() {
      // stopProjection is false here because the projection has already stopped on its own.
      release(stopProjection = false)
      onStopped()
    }
  }

  fun start() {
    projection.registerCallback(callback, handler)
    val size = displaySize()
    width = size.first
    height = size.second
    // Created with a null surface, so no frames are produced until captureFrame attaches a reader.
    virtualDisplay = projection.createVirtualDisplay(
      "viwa-bubble",
      width,
      height,
      densityDpi,
      DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
      null,
      null,
      handler,
    )
  }

  /**
   * Capture a single frame (~timeout ms). Returns null when not started or on timeout.
   */
  suspend fun captureFrame(timeoutMs: Long = 700): Bitmap? {
    val vd = virtualDisplay ?: return null
    // In case the display rotated since we started.
    resizeIfNeeded(vd)

    // A new reader is made for each capture so that it matches the possibly resized width and
    // height; the previous reader is closed.
    val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
    imageReader?.close()
    imageReader = reader

    val started = System.currentTimeMillis()
    val bitmap = withTimeoutOrNull(timeoutMs) {
      suspendCancellableCoroutine<Bitmap?> { cont ->
        reader.setOnImageAvailableListener(
          { r ->
            val image = try { r.acquireLatestImage() } catch (_: Throwable) { null } ?: return@setOnImageAvailableListener
            // Clearing the listener after the first image means later frames cannot try to resume
            // the continuation a second time.
            r.setOnImageAvailableListener(null, null)
            val converted = try {
              imageToBitmap(image)
            } finally {
              image.close()
            }
            // The isActive check skips resuming when the timeout has already cancelled the wait.
            if (cont.isActive) cont.resume(converted)
          },
          handler,
        )
        vd.surface = reader.surface
        cont.invokeOnCancellation {
          reader.setOnImageAvailableListener(null, null)
        }
      }
    }
    // Detach so the display stays available for the next capture.
    vd.surface = null
    val elapsed = System.currentTimeMillis() - started
    Log.i("ViwaBubble", "capture ${width}x$height: ${if (bitmap != null) "frame" else "no frame"} in $elapsed ms")
    return bitmap
  }

  fun release(stopProjection: Boolean = true) {
    if (released) return
    released = true
    try { virtualDisplay?.release() } catch (_: Throwable) {}
    try { imageReader?.close() } catch (_: Throwable) {}
    virtualDisplay = null
    imageReader = null
    try { projection.unregisterCallback(callback) } catch (_: Throwable) {}
    if (stopProjection) {
      try { projection.stop() } catch (_: Throwable) {}
    }
    thread.quitSafely()
  }

  private fun displaySize(): Pair<Int, Int> {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // On R and later the maximum window bounds give the full display area, including the system
      // bars.
      val bounds = windowManager.maximumWindowMetrics.bounds
      bounds.width() to bounds.height()
    } else {
      val metrics = DisplayMetrics()
      windowManager.defaultDisplay.getRealMetrics(metrics)
      metrics.widthPixels to metrics.heightPixels
    }
  }

  private fun resizeIfNeeded(vd: VirtualDisplay) {
    val (w, h) = displaySize()
    if (w != width || h != height) {
      width = w
      height = h
      // The density stays the same; only the pixel size follows the rotation.
      vd.resize(w, h, densityDpi)
      Log.i("ViwaBubble", "virtual display resized to ${w}x$h")
    }
  }

  private fun imageToBitmap(image: Image): Bitmap {
    val plane = image.planes[0]
    val pixelStride = plane.pixelStride
    val rowStride = plane.rowStride
    // For example, a width of 1080 with a pixelStride of 4 and a rowStride of 4352 gives 32
    // padding bytes, so the bitmap starts 1088 pixels wide and is then cropped to 1080.
    val rowPadding = rowStride - pixelStride * image.width
    val bitmap = Bitmap.createBitmap(
      image.width + rowPadding / pixelStride,
      image.height,
      Bitmap.Config.ARGB_8888,
    )
    bitmap.copyPixelsFromBuffer(plane.buffer)
    // Crop off any row padding so the bitmap matches the display size exactly.
    return if (rowPadding == 0) {
      bitmap
    } else {
      Bitmap.createBitmap(bitmap, 0, 0, image.width, image.height).also { bitmap.recycle() }
    }
  }
}
