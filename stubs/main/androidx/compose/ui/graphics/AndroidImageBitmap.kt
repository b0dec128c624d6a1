// Stand-in for the Android-only Bitmap.asImageBitmap() of Compose UI graphics: the pixels are
// copied into a Skia image, which the desktop Compose scene draws.
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ImageInfo

fun Bitmap.asImageBitmap(): ImageBitmap {
  val pixels = IntArray(width * height)
  getPixels(pixels, 0, width, 0, 0, width, height)
  val bytes = java.nio.ByteBuffer.allocate(pixels.size * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN)
  pixels.forEach { bytes.putInt(it) }
  val image = org.jetbrains.skia.Image.makeRaster(ImageInfo.makeN32(width, height, ColorAlphaType.UNPREMUL), bytes.array(), width * 4)
  return image.toComposeImageBitmap()
}
