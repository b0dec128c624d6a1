package expo.modules.viwaanywhere

import android.content.Context
import android.os.Looper
import app.dictionary.ExerciseKind
import host.BackendServer
import host.ExpoHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** AppStorage keeps the encrypted store of the first application it saw; each test has its own. */
fun forgetSecureStore() {
  AppStorage::class.java.getDeclaredField("cachedPrefs").apply { isAccessible = true }.set(AppStorage, null)
}

/** The backend stand-in, config and session stored through the ViwaAnywhere module, and view models built as the activity builds them. */
class AnywhereFixture(aiQuota: Int = 20) : AutoCloseable {
  val app: Context = RuntimeEnvironment.getApplication()
  val backend = BackendServer(aiQuota)
  val host: ExpoHost
  val token = backend.issueToken()
  val opened = ArrayList<String>()
  var closed = 0

  init {
    forgetSecureStore()
    host = ExpoHost(app)
    host.call("ViwaAnywhere", "setConfig", backend.url + "/", "test")
    host.call("ViwaAnywhere", "setSession", token, "user-1", false)
  }

  fun vm(task: ExerciseKind? = null) = AnywhereViewModel(
    app,
    CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
    object : AnywhereViewModel.AnywhereActions {
      override fun openUrl(text: String) {
        opened += text
        super.openUrl(text)
      }

      override fun replaceText(text: String) {}

      override fun close() {
        closed++
      }
    },
    writeTask = task,
  )

  /** Runs the main looper until [done] holds; fails after 10 s. */
  fun await(what: String = "state", done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      if (done()) return
      Thread.sleep(10)
    }
    fail("timed out waiting for $what")
  }

  override fun close() = backend.close()
}
