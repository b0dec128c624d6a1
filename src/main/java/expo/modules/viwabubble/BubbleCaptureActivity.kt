/*
 * Shows the latest stored capture in a word picker and turns a picked run of words into text
 * extras for the sheet activity. Along with them it passes a pending intent that sends
 * ACTION_SHEET_CLOSED to BubbleService. The selection is held in Compose state while the activity
 * is shown. onDestroy clears the shared capture only when the activity is finishing, so a
 * configuration change keeps it.
 */
package expo.modules.viwabubble

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.asImageBitmap
import expo.modules.viwaanywhere.ViwaAnywhereActivity
import ui.CaptureScreen
import ui.Selection

/**
 * The word picker over the frozen screenshot of the latest capture. A picked run of words opens
 * the sheet with its line as context; closing clears the capture and tells the service.
 */
class BubbleCaptureActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val capture = CaptureStore.current
    // With no capture this finishes at once, and onDestroy still clears the store and notifies the
    // service.
    if (capture == null) {
      finish()
      return
    }
    val shot = capture.bitmap.asImageBitmap()
    setContent {
      var selection by remember { mutableStateOf<Selection?>(null) }
      CaptureScreen(
        shot = shot,
        lines = capture.lines,
        selection = selection,
        onSelect = { selection = it },
        onPicked = { picked, _ -> openSheet(capture, picked) },
        onClose = { finish() },
      )
    }
  }

  private fun openSheet(capture: CaptureStore.Capture, picked: Selection) {
    // An out-of-range line index returns without opening the sheet and without finishing.
    val line = capture.lines.getOrNull(picked.lineIndex) ?: return
    // endWord is inclusive, hence the +1: picking words 2 to 4 of "a b c d e" joins "c d e".
    val words = line.words.subList(picked.startWord, picked.endWord + 1).joinToString(" ") { it.text }
    // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent that already exists,
    // rather than keeping the old one.
    val closed = PendingIntent.getService(
      this, 3,
      Intent(this, BubbleService::class.java).setAction(BubbleService.ACTION_SHEET_CLOSED),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    startActivity(
      Intent(this, ViwaAnywhereActivity::class.java)
        .putExtra(Intent.EXTRA_PROCESS_TEXT, words)
        .putExtra("expo.modules.viwaanywhere.CONTEXT", line.text)
        .putExtra("expo.modules.viwaanywhere.ENTRY", "bubble")
        .putExtra("expo.modules.viwaanywhere.ON_CLOSE", closed)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION),
    )
    // Finishing here runs onDestroy, which clears the capture and sends ACTION_CAPTURE_CLOSED
    // after the sheet has been started.
    finish()
  }

  override fun onDestroy() {
    if (isFinishing) {
      CaptureStore.clearCapture()
      // Starting a service can throw when the platform restricts background starts, so a failure
      // is ignored.
      runCatching { startService(Intent(this, BubbleService::class.java).setAction(BubbleService.ACTION_CAPTURE_CLOSED)) }
    }
    super.onDestroy()
  }
}
