/*
 * Tests AnywhereViewModel against a local BackendServer through AnywhereFixture: each test opens
 * some text, then runs the main looper until uiState reaches the expected case. The lexical,
 * sentence and write helpers unwrap uiState into the matching WordEntryState case's ui and give
 * null for any other case, which keeps the await predicates short. The tests cover the quota
 * paywall and its fallback, offline failure and the tunnel fallback, explain results, saving and
 * undo, a pending save when the session is gone, the length limit, outgoing links and tracked
 * events.
 */
package expo.modules.viwaanywhere

import app.dictionary.ExerciseKind
import app.dictionary.SaveState
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnywhereViewModelTest {
  /**
   * JUnit builds a new instance per test, so each test gets its own fixture, storage, token and
   * server. tearDown closes the server.
   */
  private val f = AnywhereFixture()

  @After
  fun tearDown() = f.close()

  private fun AnywhereViewModel.lexical() = (uiState as? WordEntryState.Lexical)?.ui

  private fun AnywhereViewModel.sentence() = (uiState as? WordEntryState.Sentence)?.ui

  private fun AnywhereViewModel.write() = (uiState as? WordEntryState.Write)?.ui

  /**
   * Opens the text with a context sentence, then waits until a word card, an AI block or a failure
   * appears, so callers start from a settled state.
   */
  private fun openWord(text: String = "serendipity") = f.vm().also { vm ->
    vm.onOpen(text, true, "pure serendipity again")
    f.await("word card") { vm.lexical()?.entry != null || vm.lexical()?.aiBlocked != null || vm.uiState is WordEntryState.Failed }
  }

  @Test
  fun spentQuotaShowsPaywall() {
    AnywhereFixture(aiQuota = 0).use { q ->
      val vm = q.vm().apply { onOpen("serendipity", true, null) }
      q.await { vm.lexical()?.aiBlocked != null }
      assertEquals(UiAction.Paywall, vm.lexical()!!.aiBlocked)
    }
  }

  @Test
  fun unreachableServerFailsOffline() {
    // With the API set to an unreachable address, opening a word ends in Failed, holding the word
    // and true.
    f.host.call("ViwaAnywhere", "setConfig", "http://127.0.0.1:1", "")
    assertEquals(WordEntryState.Failed("serendipity", true), openWord().uiState)
  }

  @Test
  fun explainMoreShowsMeaningAndOtherMeanings() {
    val vm = openWord("give up")
    vm.onExplainTapped()
    f.await { vm.lexical()!!.explain is UiAction.Result }
    assertEquals(UiAction.Result("«up give» (2)", listOf("«give»", "«up»"), null), vm.lexical()!!.explain)
  }

  @Test
  fun saveAllShowsSavedMomentAndUndoDeletesTheCards() {
    val vm = f.vm()
    vm.onOpen("They will pick up Big Ben photos later tonight", true, null)
    f.await { vm.sentence()?.state is ChipsState.Ready }
    vm.onSaveAll()
    f.await { vm.uiState is WordEntryState.Saved }
    val saved = vm.uiState as WordEntryState.Saved
    // Only the two phrases are saved, in sentence order, and the label shows their count in
    // Persian digits.
    assertEquals(listOf("pick up", "Big Ben"), saved.cardIds.map { it.first })
    assertEquals("۲ عبارت", saved.label)
    // findLocalEntry is given the lowercase form, and the saved phrase is found there as well as
    // on the server.
    assertNotNull(vm.findLocalEntry("big ben"))

    // Undo deletes the cards on the server and the local entry, and every chip returns to Idle.
    vm.onUndoSave()
    f.await("chips back to idle") { (vm.sentence()!!.state as ChipsState.Ready).chips.all { it.status == SaveState.Idle } }
    assertTrue(f.backend.cards[f.token]!!.isEmpty())
    assertNull(vm.findLocalEntry("big ben"))
  }

  @Test
  fun sentenceQuotaFallsBackToPickingAWord() {
    AnywhereFixture(aiQuota = 0).use { q ->
      val vm = q.vm().apply { onOpen("We should give up sugar and sleep early tonight", true, null) }
      q.await { vm.sentence()?.state is ChipsState.Quota }
      // With no quota the sentence falls back to picking single words, and tapping one records it
      // as selected.
      vm.onWordTapped("sugar")
      q.await { (vm.sentence()!!.state as ChipsState.Quota).selected == "sugar" }
    }
  }

  @Test
  fun savingWhenTheSessionIsGoneKeepsAPendingSave() {
    val vm = openWord()
    // Dropping the token's entry from backend.cards makes the save ask for login and leaves a
    // pending save to take.
    f.backend.cards.remove(f.token)
    vm.onSaveTapped()
    f.await { vm.lexical()!!.save == SaveAction.LoginRequired }
    assertEquals("serendipity", JSONObject(f.host.call("ViwaAnywhere", "takePendingSave") as String).getString("word"))

    // A second tap reaches LoginRequired again. cancelPendingSave then resets the action to Idle
    // and leaves nothing to take.
    vm.onSaveTapped()
    f.await { vm.lexical()!!.save == SaveAction.LoginRequired }
    vm.cancelPendingSave()
    assertEquals(SaveAction.Idle, vm.lexical()!!.save)
    assertNull(f.host.call("ViwaAnywhere", "takePendingSave"))
  }

  @Test
  fun longTextIsTooLongToImprove() {
    // 701 characters exceeds the Improve limit. TooLong is read right after onOpen without
    // awaiting, so it is set synchronously.
    val long = f.vm(task = ExerciseKind.Improve).apply { onOpen("a".repeat(701), true, null) }
    assertEquals(AnswerState.TooLong, long.write()!!.state)
  }

  @Test
  fun linksGoToTheHostAndCloseTheSheet() {
    val vm = openWord()
    vm.onLoginTapped()
    vm.onPaywallTapped()
    vm.onOpenAppTapped()
    // Login opens the auth link first. Each of the three taps closes the sheet, and dispose closes
    // it once more.
    assertEquals("viwaapp://auth?from=anywhere", f.opened.first())
    assertEquals(3, f.closed)
    vm.dispose()
    assertEquals(4, f.closed)
  }

  @Test
  fun deadApiFallsBackToTheTunnel() {
    f.host.call("ViwaAnywhere", "setConfig", "http://127.0.0.1:1", "")
    // With the API unreachable and the tunnel set to the server's URL, the entry still arrives and
    // is marked fromAi.
    f.host.call("ViwaAnywhere", "setRoutes", f.backend.url, false)
    assertTrue(openWord().lexical()!!.entry!!.fromAi)
  }

  @Test
  fun trackedEventsReachTakeEvents() {
    openWord()
    val events = JSONArray(f.host.call("ViwaAnywhere", "takeEvents") as String)
    val names = (0 until events.length()).map { events.getJSONObject(it).getString("name") }
    // One successful open queues exactly these two events, in this order.
    assertEquals(listOf("anywhere_opened", "anywhere_result_shown"), names)
    assertEquals("process_text", events.getJSONObject(0).getJSONObject("properties").getString("entry"))
    // assertFalse on the negated value requires source_known to be true.
    assertFalse(events.getJSONObject(0).getJSONObject("properties").getBoolean("source_known").not())
  }
}
