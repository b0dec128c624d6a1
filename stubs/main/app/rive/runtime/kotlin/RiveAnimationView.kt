// Stand-in for the Rive runtime (app.rive:rive-android), a renderer whose library is Android native
// code: the view loads nothing and runs no state machine, so the sheet's mascot shows as the plain
// placeholder of the AndroidView stand-in.
package app.rive.runtime.kotlin

import android.content.Context
import android.view.View
import app.rive.runtime.kotlin.core.Alignment
import app.rive.runtime.kotlin.core.Fit
import app.rive.runtime.kotlin.core.Loop
import app.rive.runtime.kotlin.core.StateMachineInstance

class RiveAnimationView(context: Context) : View(context) {
  class Controller {
    val stateMachines: List<StateMachineInstance> = emptyList()
  }

  val controller = Controller()

  fun setRiveResource(
    resId: Int,
    artboardName: String?,
    animationName: String?,
    stateMachineName: String?,
    autoplay: Boolean,
    autoBind: Boolean,
    fit: Fit,
    alignment: Alignment,
    loop: Loop,
  ) {
    // The file is read so a missing resource fails as it would on a device.
    resources.openRawResource(resId).close()
  }
}
