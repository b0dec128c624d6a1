/*
 * Presents dictionary lookups, AI explanations, card saving and a writing check inside an overlay,
 * keeping everything the sheet draws in Compose-observable properties. onOpen picks one flow: a
 * write check when writeTask is set, otherwise a word or phrase lookup or a sentence translation,
 * chosen by classifying the longest word of the input. Each flow replaces uiState with a
 * WordEntryState variant, and network calls run in scope coroutines bracketed by startBusy and
 * stopBusy. Failures pass through toError and become login, paywall, quota or Failed states. The
 * update* helpers change uiState only while it is still the expected variant, so their edits are
 * dropped once another state is showing.
 */
package expo.modules.viwaanywhere

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.dictionary.AnywhereConfig
import app.dictionary.AnywhereSession
import app.dictionary.CardDraft
import app.dictionary.ChipUi
import app.dictionary.DictionaryEntry
import app.dictionary.DictionaryLookup
import app.dictionary.LeitnerStatus
import app.dictionary.EntryKind
import app.dictionary.ExerciseKind
import app.dictionary.LexicalEntry
import app.dictionary.LexicalUi
import app.dictionary.SaveState
import app.dictionary.SentenceAnswer
import app.dictionary.SentencePhrase
import app.dictionary.SentenceUi
import app.dictionary.TtsSpeaker
import app.dictionary.WriteAnswer
import app.dictionary.WriteUi
import expo.modules.viwaanywhere.ApiException.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.UUID

// Drives the Anywhere overlay: word / phrase / sentence lookups, AI explain,
// saving cards and the write assistant. Activity side effects (open a link,
// replace the selection, close) route through AnywhereActions.
class AnywhereViewModel(
    context: Context,
    private val scope: CoroutineScope,
    private val actions: AnywhereActions,
    private val entryPoint: String = "process_text", // process_text / bubble / lens
    private val writeTask: ExerciseKind? = null,
    private val canReplace: Boolean = false,
) {

    /**
     * Holds the application context rather than the one passed in; the dictionary, speech and
     * storage helpers all use it.
     */
    internal val app: Context = context.applicationContext
    internal val dictionary = DictionaryLookup(app)
    private val tts = TtsSpeaker(app)
    /**
     * Read once at construction. A null config makes apiClient null, and every network path then
     * falls back to its login state.
     */
    private val config: AnywhereConfig? = AppStorage.getApiConfig(app)
    /**
     * Read once at construction; isSignedIn and every network path check it.
     */
    private var session: AnywhereSession? = AppStorage.getSession(app)

    /**
     * The sheet observes this, so each assignment recomposes it. Flows replace the whole value
     * rather than mutating it.
     */
    var uiState: WordEntryState by mutableStateOf(WordEntryState.Blank)
        internal set
    /**
     * Becomes true only after startBusy's 300 ms delay has passed, so fast requests never show it.
     */
    var isLoading: Boolean by mutableStateOf(false)
        private set
    var ukAccent: Boolean by mutableStateOf(false)
        private set
    /**
     * Stays null unless passesFreeGate got a count back from storage.
     */
    var freeWordsLeft: Int? by mutableStateOf(null)
        private set

    /**
     * The text the current flow works on; onRetry derives the lookup word from it again.
     */
    internal var inputText: String = ""
    /**
     * Extra context sent with explain requests and stored as the card's context sentence. It is
     * null when blank or equal to the input ignoring case.
     */
    private var selectedText: String? = null
    /**
     * The delayed spinner timer started by startBusy, not the request coroutine itself.
     */
    private var busyJob: Job? = null
    // The save of a word picked from the sentence fallback list, while it runs.
    private var wordSaveJob: Job? = null
    /**
     * Set in onOpen and reused by onRetry; it stays Word in write mode.
     */
    private var mode: TextProcessor.TextUnit = TextProcessor.TextUnit.Word

    /**
     * Builds a new client on every read with the current session. It is null only when config is
     * missing, so a client can exist without a session, which is why callers check both.
     */
    internal val apiClient: ApiClient?
        get() {
            val config = config ?: return null
            return ApiClient(app, config, session)
        }

    val isSignedIn: Boolean get() = session != null

    /**
     * A write task's mode name takes precedence over the lookup mode.
     */
    internal val modeLabel: String
        get() = writeTask?.modeName ?: when (mode) {
            TextProcessor.TextUnit.Word -> "word"
            TextProcessor.TextUnit.Phrase -> "phrase"
            TextProcessor.TextUnit.Sentence -> "sentence"
        }

    // ---- lifecycle from the activity hosts ----

    fun toggleAccent() {
        ukAccent = !ukAccent
    }

    /**
     * Write mode trims the raw text and skips the free gate. Lookups collapse whitespace and
     * classify the unit first, so the gate's events already carry the right mode label.
     */
    fun onOpen(text: CharSequence?, sourceKnown: Boolean, context: String?) {
        if (writeTask != null) {
            inputText = text?.toString()?.trim() ?: ""
            // Write opens also record whether replacing is possible and the text's language label.
            track(
                "anywhere_opened",
                "mode" to modeLabel,
                "signed_in" to isSignedIn,
                "source_known" to sourceKnown,
                "can_replace" to canReplace,
                "language" to languageLabel(inputText)
            )
            runWriteCheckIfReady()
            return
        }
        inputText = TextProcessor.collapseWhitespace(text)
        // For example, input "Run" with context "run" leaves selectedText null, as does a context
        // made only of whitespace.
        selectedText = context?.trim()?.takeIf { it.isNotEmpty() && !it.equals(inputText, ignoreCase = true) }
        val word = TextProcessor.longestWord(inputText)
        // With no usable word the sheet shows NotEnglish before the free gate runs, so no free use
        // is spent.
        if (word == null) {
            uiState = WordEntryState.NotEnglish(inputText)
            track("anywhere_not_english")
            return
        }
        // Bubble and lens entries pass 5 to classifyUnit; process_text passes 3.
        mode = TextProcessor.classifyUnit(word, if (entryPoint != "bubble" && entryPoint != "lens") 3 else 5)
        // A denied gate has already set FreeLimit, so the lookup simply stops.
        if (!passesFreeGate()) return
        track("anywhere_opened", "mode" to modeLabel, "signed_in" to isSignedIn, "source_known" to sourceKnown)
        runLookupFor(word)
    }

    /**
     * Only asks the host to close; resources are released in onClose.
     */
    fun dispose() {
        actions.close()
    }

    // Releases what the sheet holds when the activity goes away.
    fun onClose() {
        // Stops the spinner timer; request coroutines belong to scope and are not cancelled here.
        busyJob?.cancel()
        tts.shutdown()
    }

    // Bubble and lens entries spend a free use; a negative count means the allowance is gone.
    private fun passesFreeGate(): Boolean {
        if (entryPoint == "process_text") return true
        // A null count skips the allowance and leaves freeWordsLeft unchanged. A count of 0 still
        // passes and shows 0 left, while -1 shows FreeLimit.
        val remaining = AppStorage.takeBubbleFreeUse(app)
        if (remaining != null) {
            if (remaining < 0) {
                uiState = WordEntryState.FreeLimit
                track("anywhere_bubble_free_limit", "mode" to modeLabel)
                return false
            }
            freeWordsLeft = remaining
            track("anywhere_bubble_free_word", "mode" to modeLabel, "left" to remaining)
        }
        return true
    }

    // ---- lookups ----

    private fun runLookupFor(word: String) {
        // Sentences go to translation unstripped; words and phrases lose punctuation before the
        // dictionary lookup.
        if (mode == TextProcessor.TextUnit.Sentence) {
            runSentenceLookup(word)
            return
        }
        runWordLookup(TextProcessor.stripPunctuation(word))
    }

    private fun runWordLookup(word: String) {
        val isPhrase = mode == TextProcessor.TextUnit.Phrase
        scope.launch {
            // The dictionary entry and the Leitner status are both fetched, one after the other,
            // inside one IO block before any state is shown.
            val (entry, status) = withContext(Dispatchers.IO) {
                fetchPhrase(word) to leitnerStatus(word)
            }
            // A known status shows the word as already saved, whichever source produced the card.
            val save = if (status != null) SaveAction.Saved(status) else SaveAction.Idle
            // A dictionary hit offers explain as an extra. A miss shows an empty card and asks the
            // explain endpoint for one in the same coroutine.
            if (entry != null) {
                uiState = WordEntryState.Lexical(
                    LexicalUi(word, isPhrase, cardFrom(entry), explain = UiAction.Available, save = save)
                )
                track("anywhere_result_shown", "mode" to modeLabel, "source" to "dictionary")
                return@launch
            }
            uiState = WordEntryState.Lexical(
                LexicalUi(word, isPhrase, null, explain = UiAction.Idle, save = save)
            )
            fetchExplanation(word)
        }
    }

    // No dictionary entry: the card comes from the explain endpoint.
    private suspend fun fetchExplanation(word: String) {
        val client = apiClient
        // The client can exist without a session, so both are needed; otherwise the login prompt
        // appears inline and the card stays empty.
        if (client == null || session == null) {
            updateWord { it.copy(aiBlocked = UiAction.Login) }
            track("anywhere_login_prompted", "mode" to modeLabel, "reason" to "")
            return
        }
        startBusy()
        try {
            val answer = client.explainPhrase(word, selectedText)
            // The last two flags of LexicalEntry are the reverse of the ones cardFrom sets for
            // dictionary cards.
            updateWord {
                it.copy(
                    entry = LexicalEntry(null, null, answer.kind, answer.meaning, answer.otherMeanings, answer.example, null, false, true),
                    aiBlocked = null
                )
            }
            track("anywhere_result_shown", "mode" to modeLabel, "source" to "")
        } catch (e: Exception) {
            // Sign-out and quota keep the card screen with an inline prompt. Offline and other
            // errors replace the whole state with Failed, which onRetry can restart.
            when (toError(e)) {
                is SignedOutException -> updateWord { it.copy(aiBlocked = UiAction.Login) }
                is QuotaException -> {
                    updateWord { it.copy(aiBlocked = UiAction.Paywall) }
                    track("anywhere_quota_hit", "mode" to modeLabel)
                }
                is OfflineException -> fail(word, true)
                else -> fail(word, false)
            }
        } finally {
            // Runs on success, failure and cancellation, so the spinner never stays on.
            stopBusy()
        }
    }

    private fun runSentenceLookup(sentence: String) {
        // The cut may be truncated; the flag reaches the UI and also stops selectionChip from
        // adding a chip.
        val cut = TextProcessor.cutText(sentence)
        if (session != null && apiClient != null) {
            // The Loading state is set before the coroutine starts, so the sheet shows the
            // sentence at once.
            uiState = WordEntryState.Sentence(SentenceUi(cut.text, cut.truncated, ChipsState.Loading))
            scope.launch {
                startBusy()
                try {
                    // Reads the getter again, which builds a fresh client; config is a val, so it
                    // is still non-null.
                    val answer = apiClient!!.translateSentence(cut.text)
                    val chips = withContext(Dispatchers.IO) {
                        buildPhraseItems(cut, answer)
                    }
                    updateSentence { it.copy(state = ChipsState.Ready(answer.translation, chips)) }
                    track(
                        "anywhere_result_shown",
                        "mode" to modeLabel,
                        "source" to "",
                        "phrases" to chips.size,
                        "truncated" to cut.truncated
                    )
                } catch (e: Exception) {
                    when (toError(e)) {
                        is SignedOutException -> updateSentence { it.copy(state = ChipsState.SignedOut) }
                        is QuotaException -> {
                            // With no quota left, the sheet offers a fallback word list taken from
                            // the sentence; onWordTapped and onSaveSelectedWord work on it.
                            updateSentence { it.copy(state = ChipsState.Quota(extractWords(cut.text))) }
                            track("anywhere_quota_hit", "mode" to modeLabel)
                        }
                        is OfflineException -> fail(cut.text, true)
                        else -> fail(cut.text, false)
                    }
                } finally {
                    stopBusy()
                }
            }
            return
        }
        uiState = WordEntryState.Sentence(SentenceUi(cut.text, cut.truncated, ChipsState.SignedOut))
        track("anywhere_login_prompted", "mode" to modeLabel, "reason" to "")
    }

    // A short, untruncated selection that the answer did not already split out
    // gets its own chip.
    internal fun selectionChip(cut: TextProcessor.TextCut, answer: SentenceAnswer): ChipUi? {
        // An 8-word untruncated selection that no returned phrase matches after normalizing gets a
        // chip marked as its own, kind Other, carrying the whole translation; a 13-word or
        // truncated selection gets none.
        if (!cut.truncated && TextProcessor.wordCount(cut.text) <= 12) {
            val key = TextProcessor.normalize(cut.text)
            if (answer.phrases.any { TextProcessor.normalize(it.text) == key }) return null
            return ChipUi(
                SentencePhrase(TextProcessor.stripPunctuation(cut.text), EntryKind.Other, answer.translation),
                SaveState.Idle,
                true
            )
        }
        return null
    }

    private fun runWriteCheckIfReady() {
        val task = writeTask ?: return
        val prompt = inputText
        // Built once and shared by every outcome below, so each state carries the same prompt and
        // direction flag.
        val baseUi = WriteUi(task, prompt, TextProcessor.isArabicDominant(prompt), canReplace, AnswerState.Loading)
        // Checked before sign-in, so 701 characters shows TooLong with no network call.
        if (inputText.length > 700) {
            uiState = WordEntryState.Write(baseUi.copy(state = AnswerState.TooLong))
            track("anywhere_write_too_long", "mode" to modeLabel, "chars" to inputText.length)
            return
        }
        val client = apiClient
        if (client != null && session != null) {
            uiState = WordEntryState.Write(baseUi)
            scope.launch {
                startBusy()
                try {
                    val answer = client.writeNotes(task, inputText)
                    // Unchanged answers skip the diff; the diff runs on the Default dispatcher
                    // because it is CPU work.
                    val words = if (answer.unchanged) null else withContext(Dispatchers.Default) {
                        diffAnswer(answer)
                    }
                    updateWrite { it.copy(persian = answer.persian, state = AnswerState.Ready(answer, words)) }
                    track(
                        "anywhere_result_shown",
                        "mode" to modeLabel,
                        "source" to "",
                        "language" to (if (answer.persian) "" else ""),
                        "unchanged" to answer.unchanged,
                        "notes" to answer.notes.size
                    )
                } catch (e: Exception) {
                    when (toError(e)) {
                        is SignedOutException -> updateWrite { it.copy(state = AnswerState.SignedOut) }
                        is QuotaException -> {
                            updateWrite { it.copy(state = AnswerState.Quota) }
                            track("anywhere_quota_hit", "mode" to modeLabel)
                        }
                        is OfflineException -> fail(inputText, true)
                        else -> fail(inputText, false)
                    }
                } finally {
                    stopBusy()
                }
            }
            return
        }
        uiState = WordEntryState.Write(baseUi.copy(state = AnswerState.SignedOut))
        track("anywhere_login_prompted", "mode" to modeLabel, "reason" to "")
    }

    /**
     * Replaces whatever is showing, including a card or sentence, with a retryable failure screen.
     */
    private fun fail(text: String, offline: Boolean) {
        uiState = WordEntryState.Failed(text, offline)
        track("anywhere_failed", "mode" to modeLabel, "reason" to if (offline) "offline" else "server")
    }

    /**
     * ApiExceptions pass through, IOExceptions count as offline, and any other exception becomes a
     * server error with code 0.
     */
    internal fun toError(e: Exception): ApiException = when (e) {
        is ApiException -> e
        is IOException -> OfflineException(e)
        else -> ServerException(0)
    }

    /**
     * Offline errors get one message; every other error, including null, gets the other.
     */
    internal fun errorMessage(error: ApiException?): String =
        if (error is OfflineException) {
            "\u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0642\u0637\u0639 \u0627\u0633\u062a\u061b \u0630\u062e\u06cc\u0631\u0647 \u0646\u0634\u062f"
        } else {
            "\u0630\u062e\u06cc\u0631\u0647 \u0646\u0634\u062f\u060c \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646"
        }

    // ---- actions ----

    fun onRetry() {
        // Write mode reruns the whole check. Lookups reset to Blank and rerun with the mode from
        // onOpen, without spending another free use.
        if (writeTask != null) {
            runWriteCheckIfReady()
            return
        }
        val word = TextProcessor.longestWord(inputText) ?: return
        uiState = WordEntryState.Blank
        runLookupFor(word)
    }

    fun onExplainTapped() {
        // Works only from the word or phrase card; the headword is captured at tap time.
        val word = (uiState as? WordEntryState.Lexical)?.ui ?: return
        track("anywhere_ai_explain_requested", "mode" to modeLabel)
        if (session != null && apiClient != null) {
            updateWord { it.copy(explain = UiAction.Loading) }
            scope.launch {
                startBusy()
                try {
                    val answer = apiClient!!.explainPhrase(word.headword, selectedText)
                    // The result's text is what onSaveTapped later sends as the card's
                    // translation.
                    updateWord { it.copy(explain = UiAction.Result(answer.meaning, answer.otherMeanings, answer.example)) }
                } catch (e: Exception) {
                    // Unlike fetchExplanation, offline and server errors stay inline as NoAnswer
                    // and keep the card on screen.
                    val explain = when (toError(e)) {
                        is SignedOutException -> UiAction.Login
                        is QuotaException -> {
                            track("anywhere_quota_hit", "mode" to modeLabel)
                            UiAction.Paywall
                        }
                        else -> UiAction.NoAnswer
                    }
                    updateWord { it.copy(explain = explain) }
                } finally {
                    stopBusy()
                }
            }
            return
        }
        updateWord { it.copy(explain = UiAction.Login) }
    }

    fun onSaveTapped() {
        val word = (uiState as? WordEntryState.Lexical)?.ui ?: return
        // Nothing can be saved until the card has an entry, from the dictionary or from the
        // explain endpoint.
        val card = word.entry ?: return
        val translation = (word.explain as? UiAction.Result)?.text
        val draft = CardDraft(
            word.headword,
            ApiClient.typeToString(card.kind),
            card.main,
            card.pos,
            card.phonetic,
            selectedText,
            translation
        )
        if (session != null && apiClient != null) {
            updateWord { it.copy(save = SaveAction.Saving) }
            scope.launch {
                try {
                    val cardId = saveCard(draft)
                    // Read after the suspending save, so the screen may have changed. When a card
                    // is still showing, its save state is reset to Idle so undo returns to an
                    // unsaved card; otherwise whatever is showing becomes the undo target.
                    val current = uiState as? WordEntryState.Lexical
                    val previous = current?.copy(current.ui.copy(save = SaveAction.Idle)) ?: uiState
                    // The single headword-to-card-id pair is what onUndoSave counts and hands to
                    // saveAllPhrases.
                    uiState = WordEntryState.Saved(
                        word.headword,
                        firstMeaning(card.main),
                        true,
                        listOf(word.headword to cardId),
                        previous
                    )
                    track("anywhere_saved", "mode" to modeLabel, "kind" to draft.type, "count" to 1)
                } catch (e: Exception) {
                    val error = toError(e)
                    // The draft is kept in storage so it can be saved after login.
                    if (error is SignedOutException) {
                        // keep the card so it can be saved after login
                        AppStorage.setPendingSave(app, draft.toJson(null))
                        updateWord { it.copy(save = SaveAction.LoginRequired) }
                    } else {
                        updateWord { it.copy(save = SaveAction.Idle, saveError = errorMessage(error)) }
                    }
                }
            }
            return
        }
        // Without a session or client the draft is stored at once and no request is made.
        AppStorage.setPendingSave(app, draft.toJson(null))
        updateWord { it.copy(save = SaveAction.LoginRequired) }
        track("anywhere_login_prompted", "mode" to modeLabel, "reason" to "save")
    }

    /**
     * Only an in-range chip in Idle status can be saved, so repeat taps while Saving or after
     * Saved do nothing.
     */
    fun onChipSave(index: Int) {
        val sentence = (uiState as? WordEntryState.Sentence)?.ui ?: return
        val ready = sentence.state as? ChipsState.Ready ?: return
        val chip = ready.chips.getOrNull(index) ?: return
        if (chip.status != SaveState.Idle) return
        val draft = cardFor(chip, sentence.text)
        // Only the session is checked here; a missing client surfaces as SignedOutException from
        // saveCard.
        if (session == null) {
            AppStorage.setPendingSave(app, draft.toJson(null))
            updateSentence { it.copy(askLogin = true) }
            return
        }
        // Marked Saving before the launch, so a second tap already sees a non-Idle status.
        setChipStatus(index, SaveState.Saving)
        scope.launch {
            try {
                saveCard(draft)
                setChipStatus(index, SaveState.Saved)
                track("anywhere_saved", "mode" to modeLabel, "kind" to draft.type, "count" to 1)
            } catch (e: Exception) {
                // Reset to Idle on any failure so the chip can be tried again.
                setChipStatus(index, SaveState.Idle)
                val error = toError(e)
                if (error is SignedOutException) {
                    updateSentence { it.copy(askLogin = true) }
                } else {
                    updateSentence { it.copy(saveError = errorMessage(error)) }
                }
            }
        }
    }

    fun onSaveAll() {
        val sentence = (uiState as? WordEntryState.Sentence)?.ui ?: return
        val ready = sentence.state as? ChipsState.Ready ?: return
        // Own selection chips are left out. Chips [Idle, Saved, Idle-own] give only index 0.
        val pending = ready.chips.withIndex().filter { it.value.status == SaveState.Idle && !it.value.own }
        if (pending.isEmpty()) return
        if (session == null) {
            // Storage holds one pending draft, so only the first pending chip is kept for after
            // login.
            AppStorage.setPendingSave(app, cardFor(pending.first().value, sentence.text).toJson(null))
            updateSentence { it.copy(askLogin = true) }
            return
        }
        // Sets the saving-all flag and clears any earlier save error before the batch starts.
        updateSentence {
            it.copy(state = (it.state as ChipsState.Ready).copy(savingAll = true), saveError = null)
        }
        scope.launch {
            saveTranslations(pending, sentence)
        }
    }

    // Word picked from the fallback word list of a sentence.
    fun onWordTapped(word: String) {
        scope.launch {
            // The lookup runs on IO; the result is applied only if the fallback word list is still
            // showing.
            val (entry, local) = withContext(Dispatchers.IO) { lookupPhrase(word) }
            val saved = local != null
            updateSentence { state ->
                val words = state.state as? ChipsState.Quota ?: return@updateSentence state
                state.copy(state = words.copy(selected = word, entry = entry, saved = saved))
            }
        }
    }

    fun onSaveSelectedWord() {
        val sentence = (uiState as? WordEntryState.Sentence)?.ui ?: return
        val words = sentence.state as? ChipsState.Quota ?: return
        val entry = words.entry ?: return
        // The saved flag and the active job together stop a second save of the same word.
        if (words.saved || wordSaveJob?.isActive == true) return
        wordSaveJob = scope.launch {
            try {
                // Always saved as type "word", with the full sentence as context.
                saveCard(CardDraft(entry.word, "word", entry.main, entry.pos, entry.phonetic, sentence.text))
                updateSentence { state ->
                    val current = state.state as? ChipsState.Quota
                    state.copy(state = current?.copy(saved = true) ?: state.state)
                }
                track("anywhere_saved", "mode" to modeLabel, "kind" to "word", "count" to 1)
            } catch (e: Exception) {
                updateSentence { it.copy(saveError = errorMessage(toError(e))) }
            }
        }
    }

    fun onUndoSave() {
        // Restores the earlier screen at once, before the background call to saveAllPhrases
        // finishes.
        val saved = uiState as? WordEntryState.Saved ?: return
        uiState = saved.previous
        track("anywhere_save_undone", "count" to saved.cardIds.size)
        scope.launch {
            saveAllPhrases(saved)
        }
    }

    // Clears the login prompts and the card waiting to be saved after login.
    fun cancelPendingSave() {
        // Each update does nothing unless its screen is showing, while the stored draft is cleared
        // either way.
        updateWord { it.copy(save = SaveAction.Idle) }
        updateSentence { it.copy(askLogin = false) }
        AppStorage.setPendingSave(app, null)
    }

    fun onReplaceTapped() {
        // Needs a Ready write answer; otherwise nothing is tracked or replaced.
        val answer = writeAnswer() ?: return
        track("anywhere_write_replaced", "mode" to modeLabel, "language" to (if (answer.persian) "" else ""))
        actions.replaceText(answer.result)
    }

    fun onCopyWrite() {
        val answer = writeAnswer() ?: return
        // Returns without copying when the clipboard service is unavailable.
        val clipboard = app.getSystemService(ClipboardManager::class.java) ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText("", answer.result))
        updateWrite { it.copy(copied = true) }
        track("anywhere_write_copied", "mode" to modeLabel, "language" to (if (answer.persian) "" else ""))
    }

    fun speak(text: String) {
        tts.speak(text, ukAccent)
    }

    fun stopSpeaking() {
        tts.stop()
    }

    fun onOpenAppTapped() {
        track("anywhere_open_app_tapped", "mode" to modeLabel)
        val word = (uiState as? WordEntryState.Lexical)?.ui
        // Adds the URI-encoded headword when a word card is showing; otherwise a fixed target is
        // opened.
        actions.openUrl(if (word != null) "" + Uri.encode(word.headword) else "")
    }

    fun onPaywallTapped() {
        track("anywhere_paywall_tapped", "mode" to modeLabel)
        actions.openUrl("")
    }

    fun onLoginTapped() {
        track("anywhere_login_tapped", "mode" to modeLabel)
        actions.openUrl("viwaapp://auth?from=anywhere")
    }

    // ---- helpers ----

    private fun startBusy() {
        // Overlapping requests share one timer: a new start restarts the 300 ms wait, and the
        // first stop hides it. A 200 ms request never shows the spinner, while a 1 s request shows
        // it from 300 ms on.
        busyJob?.cancel()
        isLoading = false
        // the spinner only shows for requests slower than 300 ms
        busyJob = scope.launch {
            delay(300L)
            isLoading = true
        }
    }

    private fun stopBusy() {
        busyJob?.cancel()
        isLoading = false
    }

    internal suspend fun saveCard(draft: CardDraft): String {
        // A missing client is treated as signed out, which the save callers turn into login
        // prompts.
        val client = apiClient ?: throw SignedOutException()
        // A new id is made on every call, so each retry is a separate create request.
        val requestId = UUID.randomUUID().toString()
        val cardId = client.createFlashcard(draft, requestId)
        // Records the normalized word with its card id; findLocalEntry reads this record.
        AppStorage.saveWord(app, TextProcessor.normalize(draft.word), cardId)
        return cardId
    }

    /**
     * An own selection chip uses selectedText as its context; other chips use the whole sentence.
     */
    internal fun cardFor(chip: ChipUi, sentence: String): CardDraft =
        CardDraft(
            word = chip.phrase.text,
            type = ApiClient.typeToString(chip.phrase.kind),
            translation = chip.phrase.meaningFa,
            contextSentence = if (chip.own) selectedText else sentence
        )

    private fun cardFrom(entry: DictionaryEntry): LexicalEntry =
        LexicalEntry(entry.phonetic, entry.pos, null, entry.main, entry.alts, entry.example, null, true, false)

    // The saved-word ledger entry of a phrase; null when it was never saved or is older than 7 days.
    internal fun findLocalEntry(phrase: String) = AppStorage.getSavedWord(app, TextProcessor.normalize(phrase))

    /**
     * When the Leitner data has nothing but hasSavedPhrase reports the word, a status of "new" is
     * returned so the card still shows as saved.
     */
    private suspend fun leitnerStatus(word: String): LeitnerStatus? {
        val status = dictionary.findLeitnerEntry(word)
        if (status == null && hasSavedPhrase(word)) {
            return LeitnerStatus("new", null)
        }
        return status
    }

    private fun writeAnswer(): WriteAnswer? =
        ((uiState as? WordEntryState.Write)?.ui?.state as? AnswerState.Ready)?.answer

    /**
     * Replaces the status of one chip by position and does nothing unless the chips are Ready.
     */
    internal fun setChipStatus(index: Int, status: SaveState) {
        updateSentence { state ->
            val ready = state.state as? ChipsState.Ready ?: return@updateSentence state
            state.copy(state = ready.copy(chips = ready.chips.mapIndexed { i, chip ->
                if (i == index) chip.copy(status = status) else chip
            }))
        }
    }

    /**
     * Does nothing unless a word or phrase card is showing, so late callbacks cannot bring a card
     * back onto another screen. updateSentence and updateWrite below follow the same rule.
     */
    private fun updateWord(transform: (LexicalUi) -> LexicalUi) {
        val s = uiState
        if (s is WordEntryState.Lexical) {
            uiState = WordEntryState.Lexical(transform(s.ui))
        }
    }

    internal fun updateSentence(transform: (SentenceUi) -> SentenceUi) {
        val s = uiState
        if (s is WordEntryState.Sentence) {
            uiState = WordEntryState.Sentence(transform(s.ui))
        }
    }

    private fun updateWrite(transform: (WriteUi) -> WriteUi) {
        val s = uiState
        if (s is WordEntryState.Write) {
            uiState = WordEntryState.Write(transform(s.ui))
        }
    }

    // Up to six distinct lowercase words of at least four letters.
    private fun extractWords(text: String): List<String> =
        Regex("").split(text, 0)
            .map { it.trim('\'', '\u2019', '-').lowercase() }
            .filter { it.length >= 4 }
            .distinct()
            .take(6)

    private fun firstMeaning(text: String): String =
        text.split(*charArrayOf()).first().trim()

    private fun languageLabel(text: String): String =
        if (TextProcessor.isArabicDominant(text)) "" else ""

    /**
     * The entry point is added last, so it overrides any "entry" key passed in props.
     */
    internal fun track(name: String, vararg props: Pair<String, Any?>) {
        AppStorage.appendEvent(app, name, mapOf(*props) + ("entry" to entryPoint))
    }

    /**
     * The default openUrl only closes the sheet; hosts that need to navigate override it.
     */
    interface AnywhereActions {
        fun openUrl(text: String) {
            close()
        }

        fun replaceText(text: String)

        fun close()
    }

    companion object
}

/** The name the sheet calls the view model by. */
typealias AnywhereController = AnywhereViewModel
