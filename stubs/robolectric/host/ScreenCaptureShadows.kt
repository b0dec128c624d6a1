// Stand-in for the screen-capture device under Robolectric, which has no shadow for it: a granted
// consent gives a MediaProjection whose virtual display, once an ImageReader's surface is
// attached, hands that reader the frame the run names (an image file, system property
// "bubble.frame"), scaled to the display, as one RGBA image.
package host

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.PixelFormat
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.view.Surface
import java.nio.ByteBuffer
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(MediaProjectionManager::class)
class ShadowCaptureProjectionManager {
  @Implementation
  fun getMediaProjection(resultCode: Int, resultData: Intent): MediaProjection? {
    if (resultCode != Activity.RESULT_OK) return null
    return ReflectionHelpers.callConstructor(
      MediaProjection::class.java,
      ClassParameter.from(Context::class.java, RuntimeEnvironment.getApplication()),
      ClassParameter.from(android.media.projection.IMediaProjection::class.java, null),
    )
  }
}

@Implements(MediaProjection::class)
class ShadowCaptureProjection {
  private val callbacks = ArrayList<Pair<MediaProjection.Callback, Handler?>>()

  @Implementation
  fun __constructor__(context: Context, impl: android.media.projection.IMediaProjection?) = Unit

  @Implementation
  fun __constructor__(context: Context, impl: android.media.projection.IMediaProjection?, displays: android.hardware.display.DisplayManager?) = Unit

  /** The system side of the projection: it allows audio capture too (canProjectAudio). */
  @Implementation
  fun getProjection(): android.media.projection.IMediaProjection =
    java.lang.reflect.Proxy.newProxyInstance(
      android.media.projection.IMediaProjection::class.java.classLoader,
      arrayOf(android.media.projection.IMediaProjection::class.java),
    ) { _, method, _ ->
      when (method.returnType) {
        java.lang.Boolean.TYPE -> true
        Integer.TYPE -> 0
        java.lang.Long.TYPE -> 0L
        else -> null
      }
    } as android.media.projection.IMediaProjection

  @Implementation
  fun registerCallback(callback: MediaProjection.Callback, handler: Handler?) {
    callbacks += callback to handler
  }

  @Implementation
  fun unregisterCallback(callback: MediaProjection.Callback) {
    callbacks.removeAll { it.first == callback }
  }

  @Implementation
  fun createVirtualDisplay(
    name: String, width: Int, height: Int, dpi: Int, flags: Int, surface: Surface?,
    callback: VirtualDisplay.Callback?, handler: Handler?,
  ): VirtualDisplay {
    val display = ReflectionHelpers.callConstructor(
      VirtualDisplay::class.java,
      ClassParameter.from(android.hardware.display.DisplayManagerGlobal::class.java, null),
      ClassParameter.from(android.view.Display::class.java, null),
      ClassParameter.from(android.hardware.display.IVirtualDisplayCallback::class.java, null),
      ClassParameter.from(Surface::class.java, null),
    )
    Shadow.extract<ShadowCaptureDisplay>(display).size(width, height)
    surface?.let { display.surface = it }
    return display
  }

  /** The user (or the system) ends the capture. */
  @Implementation
  fun stop() {
    callbacks.toList().forEach { (callback, handler) -> handler?.post { callback.onStop() } ?: callback.onStop() }
  }
}

@Implements(VirtualDisplay::class)
class ShadowCaptureDisplay {
  @RealObject private lateinit var real: VirtualDisplay
  private var width = 0
  private var height = 0
  private var attached: Surface? = null

  @Implementation
  fun __constructor__(
    global: android.hardware.display.DisplayManagerGlobal?, display: android.view.Display?,
    token: android.hardware.display.IVirtualDisplayCallback?, surface: Surface?,
  ) = Unit

  fun size(width: Int, height: Int) {
    this.width = width
    this.height = height
  }

  @Implementation
  fun getSurface(): Surface? = attached

  /** A new surface gets the run's frame, scaled to the display. */
  @Implementation
  fun setSurface(surface: Surface?) {
    attached = surface
    val path = System.getProperty("bubble.frame") ?: return
    val frame = BitmapFactory.decodeFile(path) ?: return
    if (surface == null) return
    ShadowCaptureImageReader.deliver(surface, Bitmap.createScaledBitmap(frame, width, height, true))
  }

  @Implementation
  fun resize(width: Int, height: Int, densityDpi: Int) = size(width, height)

  @Implementation
  fun release() {
    attached = null
  }
}


/** The reader side of the device: frames arrive as RGBA images, one plane each. */
@Implements(ImageReader::class)
class ShadowCaptureImageReader {
  @RealObject private lateinit var reader: ImageReader
  private val surface = Surface()
  private val images = java.util.ArrayDeque<Image>()
  private var listener: Pair<ImageReader.OnImageAvailableListener, Handler?>? = null

  @Implementation
  fun nativeInit(weakSelf: Any?, w: Int, h: Int, maxImgs: Int, consumerUsage: Long, hardwareBufferFormat: Int, dataSpace: Int) {
    readers[surface] = this
    kept += reader
  }

  @Implementation
  fun getSurface(): Surface = surface

  @Implementation
  fun setOnImageAvailableListener(listener: ImageReader.OnImageAvailableListener?, handler: Handler?) {
    this.listener = listener?.let { it to handler }
  }

  @Implementation
  fun acquireLatestImage(): Image? = synchronized(images) { images.pollLast().also { images.clear() } }

  @Implementation
  fun close() {
    readers.remove(surface)
    listener = null
  }

  private fun receive(frame: Bitmap) {
    val buffer = ByteBuffer.allocateDirect(frame.byteCount)
    frame.copyPixelsToBuffer(buffer)
    buffer.rewind()
    synchronized(images) { images.add(FrameImage(frame.width, frame.height, buffer)) }
    listener?.let { (l, handler) -> handler?.post { l.onImageAvailable(reader) } ?: l.onImageAvailable(reader) }
  }

  private class FrameImage(private val w: Int, private val h: Int, private val pixels: ByteBuffer) : Image() {
    private val plane = object : Image.Plane() {
      override fun getRowStride() = w * 4
      override fun getPixelStride() = 4
      override fun getBuffer(): ByteBuffer = pixels
    }

    override fun getFormat() = PixelFormat.RGBA_8888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Image.Plane> = arrayOf(plane)
    override fun close() = Unit
  }

  companion object {
    private val readers = java.util.concurrent.ConcurrentHashMap<Surface, ShadowCaptureImageReader>()

    // These readers have no native side. Kept alive, they are never finalized: a finalizer
    // running while a later test class uses Robolectric's native ImageReader would reach its
    // nativeClose and crash the JVM.
    private val kept = java.util.Collections.synchronizedList(ArrayList<ImageReader>())

    @JvmStatic
    @Implementation
    fun nativeClassInit() = Unit

    fun deliver(surface: Surface, frame: Bitmap) {
      readers[surface]?.receive(frame)
    }
  }
}

/**
 * Playback capture (the screen's own audio) under Robolectric: the platform registers an audio
 * policy, which Robolectric can't; here the capture is a plain AudioRecord, whose reads
 * Robolectric's ShadowAudioRecord serves from the source the run sets.
 */
@Implements(android.media.AudioRecord.Builder::class)
class ShadowPlaybackCaptureBuilder {
  @Implementation
  fun buildAudioPlaybackCaptureRecord(): android.media.AudioRecord =
    android.media.AudioRecord(
      android.media.MediaRecorder.AudioSource.DEFAULT, 16000,
      android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT, 5120,
    )
}
