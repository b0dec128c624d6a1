// Stand-in for the Android Font(resId, weight) of androidx.compose.ui.text (served only as an AAR):
// the font file is read from res/font through the running application's resources.
package androidx.compose.ui.text.font

import android.app.ActivityThread

fun Font(resId: Int, weight: FontWeight = FontWeight.Normal, style: FontStyle = FontStyle.Normal): Font {
  val bytes = ActivityThread.currentApplication().resources.openRawResource(resId).use { it.readBytes() }
  return androidx.compose.ui.text.platform.Font("res-$resId", bytes, weight, style)
}
