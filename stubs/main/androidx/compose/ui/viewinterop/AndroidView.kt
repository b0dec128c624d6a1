// Stand-in for androidx.compose.ui.viewinterop.AndroidView (Android only): the view is made once by
// [factory], but a desktop Compose scene can't draw an Android view, so a plain placeholder (a
// solid circle) shows where it stands.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier, update: (T) -> Unit = {}) {
  val context = LocalContext.current
  val view = remember { factory(context) }
  update(view)
  Box(modifier.background(Color(0xFFF2B84B), CircleShape))
}
