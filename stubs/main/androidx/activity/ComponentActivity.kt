// Stand-in for androidx.activity (served only as an AAR): an Activity that is a LifecycleOwner,
// with edge-to-edge and the Compose host that setContent installs.
package androidx.activity

import android.app.Activity
import android.os.Bundle
import androidx.activity.compose.ComposeHost
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

open class ComponentActivity : Activity(), LifecycleOwner {
  private val registry = LifecycleRegistry.createUnsafe(this)

  override val lifecycle: Lifecycle get() = registry

  /** The Compose scene that setContent put up; null before it. */
  var composeHost: ComposeHost? = null
    internal set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
  }

  override fun onStart() {
    super.onStart()
    registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
  }

  override fun onResume() {
    super.onResume()
    registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
  }

  override fun onPause() {
    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    super.onPause()
  }

  override fun onStop() {
    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    super.onStop()
  }

  override fun onDestroy() {
    registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    composeHost?.close()
    super.onDestroy()
  }
}

/** Colours of a system bar. */
class SystemBarStyle private constructor(val scrim: Int) {
  companion object {
    fun dark(scrim: Int) = SystemBarStyle(scrim)
  }
}

/** Draws the content behind the system bars, which take the given colours. */
fun ComponentActivity.enableEdgeToEdge(statusBarStyle: SystemBarStyle, navigationBarStyle: SystemBarStyle) {
  window.setDecorFitsSystemWindows(false)
  @Suppress("DEPRECATION")
  window.statusBarColor = statusBarStyle.scrim
  @Suppress("DEPRECATION")
  window.navigationBarColor = navigationBarStyle.scrim
}
