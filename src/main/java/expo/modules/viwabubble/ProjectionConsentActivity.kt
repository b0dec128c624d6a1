/*
 * onCreate opens the system capture prompt; its result, or a failure to open it, reaches answer,
 * which starts BubbleService with the matching action and closes this activity.
 */
package expo.modules.viwabubble

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle

/** Asks the system for screen capture and hands the answer to BubbleService. */
class ProjectionConsentActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val manager = getSystemService(MediaProjectionManager::class.java)
    // Opening the prompt can throw; that case is reported to the service as a denial.
    runCatching { startActivityForResult(manager.createScreenCaptureIntent(), REQUEST) }
      .onFailure { answer(RESULT_CANCELED, null) }
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode == REQUEST) answer(resultCode, data)
  }

  private fun answer(resultCode: Int, data: Intent?) {
    val intent = Intent(this, BubbleService::class.java)
    // Only RESULT_OK with a data intent counts as consent; anything else is sent as denied.
    if (resultCode == Activity.RESULT_OK && data != null) {
      intent.setAction(BubbleService.ACTION_PROJECTION).putExtra("resultCode", resultCode).putExtra("resultData", data)
    } else {
      intent.setAction(BubbleService.ACTION_PROJECTION_DENIED)
    }
    // A failed service start is ignored; the activity finishes either way.
    runCatching { startService(intent) }
    finish()
  }

  private companion object {
    const val REQUEST = 41
  }
}
