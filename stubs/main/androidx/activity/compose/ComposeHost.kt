// Stand-in for androidx.activity.compose (served only as an AAR): setContent hosts the content in a
// Compose scene the size of the activity's display, with the Android composition locals provided.
// The scene stays on the activity, so a start or a test can render it to PNG and send it taps.
package androidx.activity.compose

import android.content.res.Configuration
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import org.jetbrains.skia.EncodedImageFormat

fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
  composeHost?.close()
  composeHost = ComposeHost(this, content)
}

class ComposeHost(activity: ComponentActivity, val content: @Composable () -> Unit) : AutoCloseable {
  private val metrics = activity.resources.displayMetrics
  val width = metrics.widthPixels
  val height = metrics.heightPixels
  private var nanos = 0L

  val scene = ImageComposeScene(width, height, Density(metrics.density)) {
    CompositionLocalProvider(
      LocalContext provides activity,
      LocalView provides activity.window.decorView,
      LocalConfiguration provides Configuration(activity.resources.configuration),
    ) { content() }
  }

  /** Advances the scene's clock by [millis] in frames of 16 ms and renders; returns PNG bytes. */
  fun render(millis: Long = 0): ByteArray {
    var left = millis
    do {
      Snapshot.sendApplyNotifications()
      nanos += minOf(left, 16L) * 1_000_000
      left -= 16
      scene.render(nanos)
    } while (left > 0)
    Snapshot.sendApplyNotifications()
    return scene.render(nanos).encodeToData(EncodedImageFormat.PNG)!!.bytes
  }

  /** A tap (press and release) at [x], [y] pixels. */
  @OptIn(ExperimentalComposeUiApi::class)
  fun tap(x: Float, y: Float) {
    scene.sendPointerEvent(PointerEventType.Press, Offset(x, y))
    scene.sendPointerEvent(PointerEventType.Release, Offset(x, y))
    render(32)
  }

  /** A press at the first point, moved in steps to the second, released there. */
  @OptIn(ExperimentalComposeUiApi::class)
  fun drag(fromX: Float, fromY: Float, toX: Float, toY: Float) {
    scene.sendPointerEvent(PointerEventType.Press, Offset(fromX, fromY))
    for (step in 1..5) {
      render(16)
      scene.sendPointerEvent(PointerEventType.Move, Offset(fromX + (toX - fromX) * step / 5, fromY + (toY - fromY) * step / 5))
    }
    scene.sendPointerEvent(PointerEventType.Release, Offset(toX, toY))
    render(32)
  }

  /** The texts (or content descriptions) on screen, each with the bounds (in pixels) of the node that shows it. */
  fun texts(): List<Pair<String, Rect>> {
    Snapshot.sendApplyNotifications()
    val out = ArrayList<Pair<String, Rect>>()
    fun visit(node: SemanticsNode) {
      val text = (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }
        ?: node.config.getOrNull(SemanticsProperties.ContentDescription))?.joinToString(" ")
      if (!text.isNullOrBlank()) out.add(text to node.boundsInRoot)
      node.children.forEach(::visit)
    }
    scene.semanticsOwners.forEach { visit(it.rootSemanticsNode) }
    return out
  }

  /** Taps the node whose text is [label] (or contains it); false when none shows it. */
  fun press(label: String): Boolean {
    val all = texts()
    val hit = all.firstOrNull { it.first == label } ?: all.firstOrNull { label in it.first } ?: return false
    tap(hit.second.center.x, hit.second.center.y)
    return true
  }

  override fun close() = scene.close()
}
