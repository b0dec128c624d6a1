/*
 * Checks, under Robolectric, how ApiClient turns backend failures into ApiException subtypes, and
 * how AppStorage counts free bubble uses and ages its saved-word ledger. Every test shares one
 * AnywhereFixture, which supplies the backend, app context and token. tearDown closes the fixture
 * after each test. The failure helper runs a suspend call to the end and returns what it threw, or
 * null if it returned normally.
 */
package expo.modules.viwaanywhere

import app.dictionary.AnywhereConfig
import app.dictionary.AnywhereSession
import app.dictionary.ExerciseKind
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageAndApiRulesTest {
  private val f = AnywhereFixture()

  @After
  fun tearDown() = f.close()

  /**
   * A null token builds a client with no session at all, and the first test expects that to read
   * as signed out, the same as an unknown token.
   */
  private fun client(config: AnywhereConfig, token: String? = f.token) =
    ApiClient(f.app, config, token?.let { AnywhereSession(it, "u", false) })

  private fun failure(block: suspend () -> Unit): Throwable? = runCatching { runBlocking { block() } }.exceptionOrNull()

  @Test
  fun apiErrorsMapToTheirExceptions() {
    val api = AnywhereConfig(f.backend.url, "")
    assertTrue(failure { client(api, "tok-unknown").explainPhrase("x") } is ApiException.SignedOutException)
    assertTrue(failure { client(api, null).explainPhrase("x") } is ApiException.SignedOutException)
    // Nothing is expected to listen on loopback port 1, so the connection fails and must surface
    // as OfflineException rather than as a server error.
    assertTrue(failure { client(AnywhereConfig("http://127.0.0.1:1", "")).explainPhrase("x") } is ApiException.OfflineException)
    // A path added to switchedOff makes the fixture backend answer it with 404, and writeNotes
    // reports that as a ServerException carrying the code.
    f.backend.switchedOff += "/api/v1/ai/anywhere/write"
    assertEquals(404, (failure { client(api).writeNotes(ExerciseKind.Grammar, "x") } as ApiException.ServerException).statusCode)
    // the sentence endpoint falls back to explain on 404
    f.backend.switchedOff += "/api/v1/ai/anywhere/sentence"
    // The expected «b a» is the explain fallback's reply for "a b": the fixture backend returns
    // the words reversed inside guillemets.
    assertEquals("«b a»", runBlocking { client(api).translateSentence("a b") }.translation)
    // This second fixture allows one AI call, so the first explain succeeds and the second must
    // raise QuotaException; use closes the fixture even when an assertion fails.
    AnywhereFixture(aiQuota = 1).use { q ->
      val c = ApiClient(q.app, AnywhereConfig(q.backend.url, ""), AnywhereSession(q.token, "u", false))
      runBlocking { c.explainPhrase("x") }
      assertTrue(failure { c.explainPhrase("x") } is ApiException.QuotaException)
    }
    // The text before the marker phrase becomes the first element. The alternatives after it come
    // back capped at three, split on both the Arabic-script comma and the Latin comma, with the
    // final full stop dropped.
    assertEquals("تست" to listOf("b", "c", "d"), ApiClient.parseExplanation("تست معانی دیگر: b، c, d, e."))
  }

  @Test
  fun freeUsesStopAtFiveAndPremiumIsNotCounted() {
    // Each call returns the uses left after taking one, so five free uses count down 4 to 0 and a
    // sixth call yields -1.
    assertEquals(listOf(4, 3, 2, 1, 0, -1), (1..6).map { AppStorage.takeBubbleFreeUse(f.app) })
    // A session whose third argument is true makes takeBubbleFreeUse return null, meaning the use
    // isn't counted at all.
    f.host.call("ViwaAnywhere", "setSession", f.token, "u", true)
    assertNull(AppStorage.takeBubbleFreeUse(f.app))
  }

  @Test
  fun ledgerEntriesExpireAfterSevenDays() {
    AppStorage.saveWord(f.app, "run", "card-1")
    assertEquals("card-1", AppStorage.getSavedWord(f.app, "run")!!.cardId)
    // Writes directly to the same preferences file and key that AppStorage reads, to plant an
    // entry that is already too old.
    val prefs = f.app.getSharedPreferences("viwa_anywhere", 0)
    // 604_800_000 ms is seven days, and one millisecond more puts the entry just past expiry, so
    // getSavedWord must treat it as absent.
    val old = JSONObject().put("run", JSONObject().put("cardId", "card-1").put("savedAt", System.currentTimeMillis() - 604_800_001L))
    prefs.edit().putString("savedWords", old.toString()).commit()
    assertNull(AppStorage.getSavedWord(f.app, "run"))
    // Removing a word that was never saved must not throw, and after these writes the box-changed
    // flag reads as set.
    AppStorage.removeSavedWord(f.app, "never")
    assertTrue(AppStorage.consumeBoxChanged(f.app))
  }
}
