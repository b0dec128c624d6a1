// The part of Android that runs started services, for the host stand-in under Robolectric:
// Robolectric records startService/startForegroundService calls; this hands each recorded intent
// to the service it names (created on first use), and destroys a service that stopped itself.
package host

import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class ServiceHost(private val app: Application) {
  val running = LinkedHashMap<String, ServiceController<out Service>>()
  private var startId = 0

  /** Delivers every recorded start until none is left; returns the services still running. */
  fun pump(): Collection<Service> {
    while (true) {
      shadowOf(Looper.getMainLooper()).idle()
      val intent = shadowOf(app).nextStartedService ?: break
      deliver(intent)
    }
    // A stopService call, or a stopSelf, destroys a running service.
    while (true) {
      val stopped = shadowOf(app).nextStoppedService ?: break
      running.remove(stopped.component?.className)?.destroy()
    }
    running.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach {
      running.remove(it.key)
      it.value.destroy()
    }
    return running.values.map { it.get() }
  }

  private fun deliver(intent: Intent) {
    val name = intent.component?.className ?: return
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(name) as Class<Service>
    val controller = running.getOrPut(name) { Robolectric.buildService(type, intent).create() }
    controller.withIntent(intent).startCommand(0, ++startId)
    shadowOf(Looper.getMainLooper()).idle()
  }

  fun destroyAll() {
    running.values.forEach { it.destroy() }
    running.clear()
  }
}
