/*
 * Tests the ViwaAnywhere module by calling its functions through ExpoHost and checking what
 * AppStorage holds afterwards, plus some direct AppStorage calls. setUp drops AppStorage's cached
 * encrypted store before building a host, so each test opens a store for the current application
 * rather than reusing one from an earlier test. The tests cover signing in and out, API config
 * normalisation, take-once values, defaults when there is no context, and the cap on the event
 * queue.
 */
package app.dictionary

import android.content.Context
import expo.modules.viwaanywhere.AppStorage
import expo.modules.viwaanywhere.forgetSecureStore
import host.ExpoHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnywhereModuleTest {
  private val app: Context = RuntimeEnvironment.getApplication()
  private lateinit var host: ExpoHost

  @Before
  fun setUp() {
    // Must run before ExpoHost is created, so the module's first storage access opens a store for
    // this test's application.
    forgetSecureStore()
    host = ExpoHost(app)
  }

  @Test
  fun setSessionStoresAndBlankTokenSignsOutAndClearsSavedWords() {
    host.call("ViwaAnywhere", "setSession", "tok-1", "user-1", true)
    assertEquals(AnywhereSession("tok-1", "user-1", true), AppStorage.getSession(app))

    AppStorage.saveWord(app, "run", "card-1")
    // A null user id is stored as an empty string, and a non-blank token keeps the saved words.
    host.call("ViwaAnywhere", "setSession", "tok-2", null, false)
    assertEquals(AnywhereSession("tok-2", "", false), AppStorage.getSession(app))
    assertEquals("card-1", AppStorage.getSavedWord(app, "run")?.cardId)

    // A whitespace-only token counts as blank: the session becomes null and saved words are
    // cleared too.
    host.call("ViwaAnywhere", "setSession", "  ", "user-1", false)
    assertNull(AppStorage.getSession(app))
    assertNull(AppStorage.getSavedWord(app, "run"))
  }

  @Test
  fun setConfigStripsTrailingSlashesAndSetRoutesKeepsIt() {
    // Both trailing slashes are removed from the API URL, and setRoutes trims surrounding spaces
    // and the trailing slash from the tunnel URL.
    host.call("ViwaAnywhere", "setConfig", "https://api.example//", "beta")
    host.call("ViwaAnywhere", "setRoutes", " https://tunnel.example/ ", true)
    val config = AppStorage.getApiConfig(app)!!
    assertEquals("https://api.example", config.apiUrl)
    assertEquals("beta", config.channel)
    assertEquals("https://tunnel.example", config.tunnelUrl)
    assertTrue(config.preferTunnel)
    // preferredAt is only checked to be positive, so the test does not depend on the clock.
    assertTrue(config.preferredAt > 0)
  }

  @Test
  fun takeFunctionsReturnWhatIsStoredOnce() {
    AppStorage.setPendingSave(app, JSONObject().put("word", "run"))
    AppStorage.saveWord(app, "run", "card-1")
    AppStorage.appendEvent(app, "sheet_open", mapOf("entry" to "text", "skipped" to null))

    // Each take function returns its value and clears it, so a second call gives null, false or an
    // empty array.
    assertEquals("run", JSONObject(host.call("ViwaAnywhere", "takePendingSave") as String).getString("word"))
    assertNull(host.call("ViwaAnywhere", "takePendingSave"))
    // saveWord above marks the box as changed, so the first take reports true and the next reports
    // false.
    assertEquals(true, host.call("ViwaAnywhere", "takeBoxChanged"))
    assertEquals(false, host.call("ViwaAnywhere", "takeBoxChanged"))
    val events = JSONArray(host.call("ViwaAnywhere", "takeEvents") as String)
    assertEquals("sheet_open", events.getJSONObject(0).getString("name"))
    // Properties with null values are dropped when the event is stored.
    assertFalse(events.getJSONObject(0).getJSONObject("properties").has("skipped"))
    assertEquals("[]", host.call("ViwaAnywhere", "takeEvents"))
  }

  @Test
  fun withoutReactContextFunctionsReturnTheirDefaults() {
    // With a null context each function returns its default instead of reaching storage.
    val bare = ExpoHost(null)
    assertNull(bare.call("ViwaAnywhere", "setSession", "tok", "u", false))
    assertNull(bare.call("ViwaAnywhere", "takePendingSave"))
    assertEquals(false, bare.call("ViwaAnywhere", "takeBoxChanged"))
    assertEquals("[]", bare.call("ViwaAnywhere", "takeEvents"))
  }

  @Test
  fun eventQueueStopsAtTwoHundred() {
    // Events e0 to e200 are appended. The drained array holds 200 with e199 last, so the 201st
    // event is not kept.
    repeat(201) { AppStorage.appendEvent(app, "e$it", emptyMap()) }
    val events = JSONArray(AppStorage.drainEvents(app))
    assertEquals(200, events.length())
    assertEquals("e199", events.getJSONObject(199).getString("name"))
  }
}
