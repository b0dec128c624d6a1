package expo.modules.viwaanywhere

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.dictionary.AnywhereConfig
import dictionary.AnywhereSession
import app.dictionary.CardDraft
import dictionary.ChipStatus
import app.dictionary.ChipUi
import app.dictionary.DictionaryEntry
import app.dictionary.DictionaryLookup
import app.dictionary.LeitnerStatus
import app.dictionary.LexicalUi
import dictionary.PhraseKind
import app.dictionary.SentenceAnswer
import app.dictionary.SentencePhrase
import dictionary.SentenceUiState
import app.dictionary.TtsSpeaker
import dictionary.WordUiState
import app.dictionary.WriteAnswer
import dictionary.WriteTask
import dictionary.WriteUiState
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
    private val writeTask: WriteTask? = null,
    private val canReplace: Boolean = false,
) {

    private val app: Context = context.applicationContext
    private val dictionary = DictionaryLookup(app)
    private val tts = TtsSpeaker(app)
    private val config: AnywhereConfig? = AppStorage.config(app)
    private var session: AnywhereSession? = AppStorage.session(app)

    var uiState: AnywhereUiState by mutableStateOf(AnywhereUiState.Loading)
        private set
    var isLoading: Boolean by mutableStateOf(false)
        private set
    var slowSpeech: Boolean by mutableStateOf(false)
        private set
    var freeWordsLeft: Int? by mutableStateOf(null)
        private set

    private var inputText: String = ""
    private var selectedText: String? = null
    private var busyJob: Job? = null
    private var mode: TextProcessor.Mode = TextProcessor.Mode.Word

    private val apiClient: ApiClient?
        get() {
            val config = config ?: return null
            return ApiClient(app, config, session)
        }

    val isSignedIn: Boolean get() = session != null

    private val modeLabel: String
        get() = writeTask?.modeName ?: when (mode) {
            TextProcessor.Mode.Word -> "word"
            TextProcessor.Mode.Phrase -> "phrase"
            TextProcessor.Mode.Sentence -> "sentence"
        }

    // ---- lifecycle from the activity hosts ----

    fun toggleSlowSpeech() {
        slowSpeech = !slowSpeech
    }

    fun onOpen(text: CharSequence?, sourceKnown: Boolean, selection: String?) {
        if (writeTask != null) {
            inputText = text?.toString()?.trim() ?: ""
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
        selectedText = selection?.trim()?.takeIf { it.isNotEmpty() && !it.equals(inputText, ignoreCase = true) }
        val word = TextProcessor.longestWord(inputText)
        if (word == null) {
            uiState = AnywhereUiState.NotEnglish(inputText)
            track("anywhere_not_english")
            return
        }
        mode = TextProcessor.classifyUnit(word, if (entryPoint != "bubble" && entryPoint != "lens") 3 else 5)
        if (!passesFreeGate()) return
        track("anywhere_opened", "mode" to modeLabel, "signed_in" to isSignedIn, "source_known" to sourceKnown)
        runLookupFor(word)
    }

    fun dispose() {
        actions.close()
    }

    // Bubble and lens entries spend a free use; a negative count means the allowance is gone.
    private fun passesFreeGate(): Boolean {
        if (entryPoint == "process_text") return true
        val remaining = AppStorage.takeBubbleFreeUse(app)
        if (remaining != null) {
            if (remaining < 0) {
                uiState = AnywhereUiState.FreeLimit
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
        if (mode == TextProcessor.Mode.Sentence) {
            runSentenceLookup(word)
            return
        }
        runWordLookup(TextProcessor.cleanText(word))
    }

    private fun runWordLookup(word: String) {
        val isPhrase = mode == TextProcessor.Mode.Phrase
        scope.launch {
            val (entry, status) = withContext(Dispatchers.IO) {
                dictionary.lookup(word) to leitnerStatus(word)
            }
            val save = if (status != null) SaveState.Known(status) else SaveState.Idle
            if (entry != null) {
                uiState = AnywhereUiState.Word(
                    WordUiState(word, isPhrase, cardFrom(entry), explain = ExplainState.Available, save = save)
                )
                track("anywhere_result_shown", "mode" to modeLabel, "source" to "dictionary")
                return@launch
            }
            uiState = AnywhereUiState.Word(
                WordUiState(word, isPhrase, null, explain = ExplainState.Unavailable, save = save)
            )
            fetchExplanation(word)
        }
    }

    // No dictionary entry: the card comes from the explain endpoint.
    private suspend fun fetchExplanation(word: String) {
        val client = apiClient
        if (client == null || session == null) {
            updateWord { it.copy(lookupStatus = ExplainState.SignedOut) }
            track("anywhere_login_prompted", "mode" to modeLabel, "reason" to "")
            return
        }
        startBusy()
        try {
            val answer = client.explain(word, selectedText)
            updateWord {
                it.copy(
                    card = LexicalUi(null, null, answer.meaning, answer.example, answer.translation, answer.notes, null, false, true),
                    lookupStatus = null
                )
            }
            track("anywhere_result_shown", "mode" to modeLabel, "source" to "")
        } catch (e: Exception) {
            when (toError(e)) {
                is AnywhereError.Unauthorized -> updateWord { it.copy(lookupStatus = ExplainState.SignedOut) }
                is AnywhereError.Quota -> {
                    updateWord { it.copy(lookupStatus = ExplainState.Quota) }
                    track("anywhere_quota_hit", "mode" to modeLabel)
                }
                is AnywhereError.Offline -> fail(word, true)
                else -> fail(word, false)
            }
        } finally {
            stopBusy()
        }
    }

    private fun runSentenceLookup(sentence: String) {
        val cut = TextProcessor.cutText(sentence)
        if (session != null && apiClient != null) {
            uiState = AnywhereUiState.Sentence(SentenceUiState(cut.text, cut.truncated, SentenceState.Loading))
            scope.launch {
                startBusy()
                try {
                    val answer = apiClient!!.translateSentence(cut.text)
                    val chips = withContext(Dispatchers.IO) {
                        buildList {
                            selectionChip(cut, answer)?.let { add(it) }
                            answer.phrases.mapTo(this) { ChipUi(it, ChipStatus.Idle, false) }
                        }
                    }
                    updateSentence { it.copy(chips = SentenceState.Ready(answer.translation, chips)) }
                    track(
                        "anywhere_result_shown",
                        "mode" to modeLabel,
                        "source" to "",
                        "phrases" to chips.size,
                        "truncated" to cut.truncated
                    )
                } catch (e: Exception) {
                    when (toError(e)) {
                        is AnywhereError.Unauthorized -> updateSentence { it.copy(chips = SentenceState.SignedOut) }
                        is AnywhereError.Quota -> {
                            updateSentence { it.copy(chips = SentenceState.Words(extractWords(cut.text))) }
                            track("anywhere_quota_hit", "mode" to modeLabel)
                        }
                        is AnywhereError.Offline -> fail(cut.text, true)
                        else -> fail(cut.text, false)
                    }
                } finally {
                    stopBusy()
                }
            }
            return
        }
        uiState = AnywhereUiState.Sentence(SentenceUiState(cut.text, cut.truncated, SentenceState.SignedOut))
        track("anywhere_login_prompted", "mode" to modeLabel, "reason" to "")
    }

    // A short, untruncated selection that the answer did not already split out
    // gets its own chip.
    private fun selectionChip(cut: TextProcessor.Cut, answer: SentenceAnswer): ChipUi? {
        if (!cut.truncated && TextProcessor.wordCount(cut.text) <= 12) {
            val key = TextProcessor.normalizeKey(cut.text)
            if (answer.phrases.any { TextProcessor.normalizeKey(it.text) == key }) return null
            return ChipUi(
                SentencePhrase(TextProcessor.cleanText(cut.text), PhraseKind.Other, answer.translation),
                ChipStatus.Idle,
                true
            )
        }
        return null
    }

    private fun runWriteCheckIfReady() {
        val task = writeTask ?: return
        val prompt = inputText
        val baseUi = WriteUiState(task, prompt, TextProcessor.isArabicDominant(prompt), canReplace, WriteState.Loading)
        if (inputText.length > 700) {
            uiState = AnywhereUiState.Write(baseUi.copy(state = WriteState.TooLong))
            track("anywhere_write_too_long", "mode" to modeLabel, "chars" to inputText.length)
            return
        }
        val client = apiClient
        if (client != null && session != null) {
            uiState = AnywhereUiState.Write(baseUi)
            scope.launch {
                startBusy()
                try {
                    val answer = client.write(task, inputText)
                    val words = if (answer.unchanged) null else withContext(Dispatchers.Default) {
                        extractWords(answer.text)
                    }
                    updateWrite { it.copy(rtl = answer.rtl, state = WriteState.Ready(answer, words)) }
                    track(
                        "anywhere_result_shown",
                        "mode" to modeLabel,
                        "source" to "",
                        "language" to (if (answer.rtl) "" else ""),
                        "unchanged" to answer.unchanged,
                        "notes" to answer.notes.size
                    )
                } catch (e: Exception) {
                    when (toError(e)) {
                        is AnywhereError.Unauthorized -> updateWrite { it.copy(state = WriteState.SignedOut) }
                        is AnywhereError.Quota -> {
                            updateWrite { it.copy(state = WriteState.Quota) }
                            track("anywhere_quota_hit", "mode" to modeLabel)
                        }
                        is AnywhereError.Offline -> fail(inputText, true)
                        else -> fail(inputText, false)
                    }
                } finally {
                    stopBusy()
                }
            }
            return
        }
        uiState = AnywhereUiState.Write(baseUi.copy(state = WriteState.SignedOut))
        track("anywhere_login_prompted", "mode" to modeLabel, "reason" to "")
    }

    private fun fail(text: String, offline: Boolean) {
        uiState = AnywhereUiState.Failed(text, offline)
        track("anywhere_failed", "mode" to modeLabel, "reason" to if (offline) "offline" else "server")
    }

    private fun toError(e: Exception): AnywhereError = when (e) {
        is AnywhereError -> e
        is IOException -> AnywhereError.Offline(e)
        else -> AnywhereError.Server(0)
    }

    private fun errorMessage(error: AnywhereError): String =
        if (error is AnywhereError.Offline) {
            "\u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0642\u0637\u0639 \u0627\u0633\u062a\u061b \u0630\u062e\u06cc\u0631\u0647 \u0646\u0634\u062f"
        } else {
            "\u0630\u062e\u06cc\u0631\u0647 \u0646\u0634\u062f\u060c \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646"
        }

    // ---- actions ----

    fun onRetry() {
        if (writeTask != null) {
            runWriteCheckIfReady()
            return
        }
        val word = TextProcessor.longestWord(inputText) ?: return
        uiState = AnywhereUiState.Loading
        runLookupFor(word)
    }

    fun onExplainTapped() {
        val word = (uiState as? AnywhereUiState.Word)?.value ?: return
        track("anywhere_ai_explain_requested", "mode" to modeLabel)
        if (session != null && apiClient != null) {
            updateWord { it.copy(explain = ExplainState.Loading) }
            scope.launch {
                startBusy()
                try {
                    val answer = apiClient!!.explain(word.text, selectedText)
                    updateWord { it.copy(explain = ExplainState.Ready(answer.explanation, answer.translation, answer.notes)) }
                } catch (e: Exception) {
                    val explain = when (toError(e)) {
                        is AnywhereError.Unauthorized -> ExplainState.SignedOut
                        is AnywhereError.Quota -> {
                            track("anywhere_quota_hit", "mode" to modeLabel)
                            ExplainState.Quota
                        }
                        else -> ExplainState.Failed
                    }
                    updateWord { it.copy(explain = explain) }
                } finally {
                    stopBusy()
                }
            }
            return
        }
        updateWord { it.copy(explain = ExplainState.SignedOut) }
    }

    fun onSaveTapped() {
        val word = (uiState as? AnywhereUiState.Word)?.value ?: return
        val card = word.card ?: return
        val translation = (word.explain as? ExplainState.Ready)?.translation
        val draft = CardDraft(
            word.text,
            ApiClient.toWordType(card.kind),
            card.meaning,
            card.phonetic,
            card.example,
            selectedText,
            translation
        )
        if (session != null && apiClient != null) {
            updateWord { it.copy(save = SaveState.Saving) }
            scope.launch {
                try {
                    val cardId = saveCard(draft)
                    val current = uiState as? AnywhereUiState.Word
                    val previous = current?.copy(current.value.copy(save = SaveState.Idle)) ?: uiState
                    uiState = AnywhereUiState.Saved(
                        word.text,
                        firstMeaning(card.meaning),
                        true,
                        listOf(word.text to cardId),
                        previous
                    )
                    track("anywhere_saved", "mode" to modeLabel, "kind" to draft.kind, "count" to 1)
                } catch (e: Exception) {
                    val error = toError(e)
                    if (error is AnywhereError.Unauthorized) {
                        // keep the card so it can be saved after login
                        AppStorage.setPendingSave(app, draft.toPendingSave(null))
                        updateWord { it.copy(save = SaveState.LoginRequired) }
                    } else {
                        updateWord { it.copy(save = SaveState.Idle, saveError = errorMessage(error)) }
                    }
                }
            }
            return
        }
        AppStorage.setPendingSave(app, draft.toPendingSave(null))
        updateWord { it.copy(save = SaveState.LoginRequired) }
        track("anywhere_login_prompted", "mode" to modeLabel, "reason" to "save")
    }

    fun onChipSave(index: Int) {
        val sentence = (uiState as? AnywhereUiState.Sentence)?.value ?: return
        val ready = sentence.chips as? SentenceState.Ready ?: return
        val chip = ready.phrases.getOrNull(index) ?: return
        if (chip.status != ChipStatus.Idle) return
        val draft = cardFor(chip, sentence.sentence)
        if (session == null) {
            AppStorage.setPendingSave(app, draft.toPendingSave(null))
            updateSentence { it.copy(loginRequired = true) }
            return
        }
        setChipStatus(index, ChipStatus.Saving)
        scope.launch {
            try {
                saveCard(draft)
                setChipStatus(index, ChipStatus.Saved)
                track("anywhere_saved", "mode" to modeLabel, "kind" to draft.kind, "count" to 1)
            } catch (e: Exception) {
                setChipStatus(index, ChipStatus.Idle)
                val error = toError(e)
                if (error is AnywhereError.Unauthorized) {
                    updateSentence { it.copy(loginRequired = true) }
                } else {
                    updateSentence { it.copy(error = errorMessage(error)) }
                }
            }
        }
    }

    fun onSaveAll() {
        val sentence = (uiState as? AnywhereUiState.Sentence)?.value ?: return
        val ready = sentence.chips as? SentenceState.Ready ?: return
        val pending = ready.phrases.withIndex().filter { it.value.status == ChipStatus.Idle && !it.value.isSelection }
        if (pending.isEmpty()) return
        if (session == null) {
            AppStorage.setPendingSave(app, cardFor(pending.first().value, sentence.sentence).toPendingSave(null))
            updateSentence { it.copy(loginRequired = true) }
            return
        }
        updateSentence {
            it.copy(chips = (it.chips as SentenceState.Ready).copy(savingAll = true), error = null)
        }
        scope.launch {
            var savedCount = 0
            for ((index, chip) in pending) {
                setChipStatus(index, ChipStatus.Saving)
                try {
                    saveCard(cardFor(chip, sentence.sentence))
                    setChipStatus(index, ChipStatus.Saved)
                    savedCount++
                } catch (e: Exception) {
                    setChipStatus(index, ChipStatus.Idle)
                }
            }
            updateSentence { state ->
                val current = state.chips as? SentenceState.Ready ?: return@updateSentence state
                state.copy(chips = current.copy(savingAll = false))
            }
            if (savedCount > 0) {
                track("anywhere_saved", "mode" to modeLabel, "kind" to "phrase", "count" to savedCount)
            }
        }
    }

    // Word picked from the fallback word list of a sentence.
    fun onWordTapped(word: String) {
        scope.launch {
            val entry = withContext(Dispatchers.IO) { dictionary.lookup(word) }
            val saved = withContext(Dispatchers.IO) { leitnerStatus(word) != null }
            updateSentence { state ->
                val words = state.chips as? SentenceState.Words ?: return@updateSentence state
                state.copy(chips = words.copy(selected = word, entry = entry, saved = saved))
            }
        }
    }

    fun onSaveSelectedWord() {
        val sentence = (uiState as? AnywhereUiState.Sentence)?.value ?: return
        val words = sentence.chips as? SentenceState.Words ?: return
        val entry = words.entry ?: return
        if (words.saved) return
        scope.launch {
            try {
                saveCard(CardDraft(entry.word, "word", entry.meaning, entry.partOfSpeech, entry.phonetic, sentence.sentence))
                updateSentence { state ->
                    val current = state.chips as? SentenceState.Words
                    state.copy(chips = current?.copy(saved = true) ?: state.chips)
                }
                track("anywhere_saved", "mode" to modeLabel, "kind" to "word", "count" to 1)
            } catch (e: Exception) {
                updateSentence { it.copy(error = errorMessage(toError(e))) }
            }
        }
    }

    fun onUndoSave() {
        val saved = uiState as? AnywhereUiState.Saved ?: return
        uiState = saved.previous
        track("anywhere_save_undone", "count" to saved.cards.size)
        scope.launch {
            for ((word, cardId) in saved.cards) {
                AppStorage.removeSavedWord(app, TextProcessor.normalizeKey(word), cardId)
            }
        }
    }

    // Clears the login prompts and the card waiting to be saved after login.
    fun cancelPendingSave() {
        updateWord { it.copy(save = SaveState.Idle) }
        updateSentence { it.copy(loginRequired = false) }
        AppStorage.setPendingSave(app, null)
    }

    fun onReplaceTapped() {
        val answer = writeAnswer() ?: return
        track("anywhere_write_replaced", "mode" to modeLabel, "language" to (if (answer.rtl) "" else ""))
        actions.replaceText(answer.text)
    }

    fun onCopyWrite() {
        val answer = writeAnswer() ?: return
        val clipboard = app.getSystemService(ClipboardManager::class.java) ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText("", answer.text))
        updateWrite { it.copy(copied = true) }
        track("anywhere_write_copied", "mode" to modeLabel, "language" to (if (answer.rtl) "" else ""))
    }

    fun speak(text: String) {
        tts.speak(text, slowSpeech)
    }

    fun stopSpeaking() {
        tts.stop()
    }

    fun onOpenAppTapped() {
        track("anywhere_open_app_tapped", "mode" to modeLabel)
        val word = (uiState as? AnywhereUiState.Word)?.value
        actions.openUrl(if (word != null) "" + Uri.encode(word.text) else "")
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

    private suspend fun saveCard(draft: CardDraft): String {
        val client = apiClient ?: throw AnywhereError.Unauthorized()
        val requestId = UUID.randomUUID().toString()
        val cardId = client.createFlashcard(draft, requestId)
        AppStorage.saveWord(app, TextProcessor.normalizeKey(draft.text), cardId)
        return cardId
    }

    private fun cardFor(chip: ChipUi, sentence: String): CardDraft =
        CardDraft(
            text = chip.phrase.text,
            kind = ApiClient.toWordType(chip.phrase.kind),
            meaning = chip.phrase.gloss,
            context = if (chip.isSelection) selectedText else sentence
        )

    private fun cardFrom(entry: DictionaryEntry): LexicalUi =
        LexicalUi(entry.phonetic, entry.partOfSpeech, null, entry.meaning, entry.examples, entry.notes, null, true, false)

    private fun leitnerStatus(word: String): LeitnerStatus? {
        val status = dictionary.leitnerStatus(word)
        if (status == null && AppStorage.savedWord(app, TextProcessor.normalizeKey(word)) != null) {
            return LeitnerStatus("new", null)
        }
        return status
    }

    private fun writeAnswer(): WriteAnswer? =
        ((uiState as? AnywhereUiState.Write)?.value?.state as? WriteState.Ready)?.answer

    private fun setChipStatus(index: Int, status: ChipStatus) {
        updateSentence { state ->
            val ready = state.chips as? SentenceState.Ready ?: return@updateSentence state
            state.copy(chips = ready.copy(phrases = ready.phrases.mapIndexed { i, chip ->
                if (i == index) chip.copy(status = status) else chip
            }))
        }
    }

    private fun updateWord(transform: (WordUiState) -> WordUiState) {
        val s = uiState
        if (s is AnywhereUiState.Word) {
            uiState = AnywhereUiState.Word(transform(s.value))
        }
    }

    private fun updateSentence(transform: (SentenceUiState) -> SentenceUiState) {
        val s = uiState
        if (s is AnywhereUiState.Sentence) {
            uiState = AnywhereUiState.Sentence(transform(s.value))
        }
    }

    private fun updateWrite(transform: (WriteUiState) -> WriteUiState) {
        val s = uiState
        if (s is AnywhereUiState.Write) {
            uiState = AnywhereUiState.Write(transform(s.value))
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

    private fun track(name: String, vararg props: Pair<String, Any?>) {
        AppStorage.appendEvent(app, name, mapOf(*props) + ("entry" to entryPoint))
    }

    interface AnywhereActions {
        fun openUrl(text: String) {
            close()
        }

        fun replaceText(text: String)

        fun close()
    }

    companion object
}
