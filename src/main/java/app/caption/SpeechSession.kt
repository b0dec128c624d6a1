/*
 * Runs one microphone take. A background pump thread reads a single 16kHz mono AudioRecord in 40ms
 * slices, copies each slice into a shared PCM buffer and posts level events, then hands the
 * samples to the active engine: a pipe into the on-device SpeechRecognizer, the local recognizer,
 * or nothing for the server engine. The main-looper handler serializes restarts, retries,
 * fallbacks and the end of the take. start() must come first; stop() lets the engine deliver final
 * text before finish(), while cancel() drops the take with at most an error event. finish()
 * releases resources, then a worker thread writes the WAV and posts the end event with the joined
 * transcript.
 */
package app.caption

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import expo.modules.viwabubble.OfflineModelInstaller
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.concurrent.thread
import kotlin.math.log10

/**
 * One listening take for the mic.
 *
 * Audio comes from one [AudioRecord] at 16kHz mono:
 *  - Google path: fed to the on-device recognizer through a ParcelFileDescriptor
 *    pipe, restarting the recognizer between phrases.
 *  - Local path: PCM samples go straight into [LocalCaptionRecognizer].
 *  - Server path: the take is only recorded.
 *
 * Every take is also kept as PCM and written to a WAV file when it ends.
 * Levels, text, engine changes and the end of the take go out as events
 * through the emitter.
 */
class SpeechSession(
    private val context: Context,
    private val preferredEngine: String,
    /** Passed to the recognizer as biasing strings. */
    private val hints: List<String>,
    private val emitter: (Map<String, Any?>) -> Unit
) {
    /**
     * Posted work runs on the main thread. The pump thread uses it to hand stop, level and cap
     * events back, and removeCallbacksAndMessages(null) in releaseResources clears every pending
     * retry and safety-net timer at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Volatile because the pump thread reads it on each slice to decide whether to feed the pipe,
     * while fallbacks rewrite it mid-take.
     */
    @Volatile private var engine: String = preferredEngine

    private var recognizer: SpeechRecognizer? = null
    private var audioRecord: AudioRecord? = null
    private var pumpThread: Thread? = null
    private var pipeRead: ParcelFileDescriptor? = null
    /**
     * This is the write end of the pipe that the pump fills. It is set to null once closed, so
     * later slices skip the write.
     */
    @Volatile private var pipeWrite: ParcelFileDescriptor.AutoCloseOutputStream? = null
    /**
     * Non-null only while the local recognizer is running. The pump checks it before the engine
     * id, so once it is set, audio goes there instead of the pipe.
     */
    @Volatile private var offlineEngine: LocalCaptionRecognizer? = null

    /**
     * active runs from start() until releaseResources, and capturing keeps the pump loop running.
     * stopping records that stop() was asked, and finished lets only the first of finish() or
     * cancel() do its work.
     */
    private var active = false
    @Volatile private var capturing = false
    private var stopping = false
    private var finished = false
    /**
     * Set by the pump when the cap is hit, and reported as the limit flag of the end event.
     */
    @Volatile private var limitReached = false
    private var startedAt = 0L
    /**
     * Counts consecutive generic recognizer errors and is reset on each result.
     */
    private var retryCount = 0

    // Transcript accumulated across the (restarted) Google recognizer sessions.
    private val segments = ArrayList<String>()
    /**
     * Holds the latest unconfirmed text. It is joined after the segments and moved into them when
     * a phrase ends.
     */
    private var partialText = ""

    // The whole take as 16kHz mono PCM, kept for WAV export. Bounded by the
    // 38-second cap, so ~1.2MB at most.
    private val pcmBuffer = ByteArrayOutputStream(SAMPLE_RATE * 2 * 10)

    /**
     * The pipe-fed Google path is only tried on API 33 and later; on older devices start() swaps
     * the engine before recording.
     */
    private val onDeviceSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    /**
     * Reflects fallbacks, so it can differ from preferredEngine after start().
     */
    val engineId: String get() = engine

    /** True once the take has ended or been cancelled. */
    private fun isDone() = finished

    // --- Lifecycle --------------------------------------------------------

    fun start(): Boolean {
        // A second call while running reports success without opening another recorder.
        if (active) return true
        // The buffer is the larger of this device minimum and 5120 bytes, which is 2560 samples at
        // 16kHz.
        val minBuffer = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        val record = try {
            @Suppress("MissingPermission")
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                // At least 160ms of audio.
                maxOf(minBuffer, 5120)
            )
        } catch (_: Throwable) {
            null
        }
        // A constructor that throws and one that yields an uninitialized recorder are treated
        // alike: release whatever exists, emit a mic error and return false.
        if (record == null || record.state != AudioRecord.STATE_INITIALIZED) {
            Log.w(TAG, "mic refused (permission, or another app holds it)")
            try { record?.release() } catch (_: Throwable) {}
            emitter(mapOf("type" to "error", "code" to "mic"))
            return false
        }

        // The pipe is created before recording starts, so the pump can write into it from its
        // first slice. Its read end later goes into the recognizer intent.
        if (engine == PRECISE_ENGINE && onDeviceSupported) {
            val pipe = ParcelFileDescriptor.createPipe()
            pipeRead = pipe[0]
            pipeWrite = ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])
        } else if (engine == PRECISE_ENGINE) {
            // Below API 33 a Google request becomes the local engine if its model is installed,
            // otherwise the server engine, so the pump never targets a pipe.
            engine = if (OfflineModelInstaller.isInstalled(context)) FALLBACK_ENGINE else FALLBACK_ENGINE_REMOTE
        }

        audioRecord = record
        // These flags are set before startRecording and the pump thread, so the loop's capturing
        // check passes on its first pass.
        active = true
        capturing = true
        startedAt = SystemClock.elapsedRealtime()

        try {
            record.startRecording()
        } catch (e: Throwable) {
            Log.w(TAG, "startRecording failed", e)
            // releaseResources resets active and capturing, so a later start() can try again.
            releaseResources()
            // No pump runs to release the recorder in its finally block.
            try { record.release() } catch (_: Throwable) {}
            audioRecord = null
            emitter(mapOf("type" to "error", "code" to "mic"))
            return false
        }

        // From here on the pump owns the recorder and releases it in its finally block.
        pumpThread = thread(isDaemon = true, name = "viwa-speech-pump") {
            pumpAudio(record)
        }

        when (engine) {
            PRECISE_ENGINE -> startOnDeviceListening()
            FALLBACK_ENGINE -> startOfflineEngine()
            // FALLBACK_ENGINE_REMOTE only records the take.
        }

        Log.i(TAG, "speech started, engine=$engine hints=${hints.size}")
        // The start event carries the engine after any API-level swap, which may not be
        // preferredEngine.
        emitter(mapOf("type" to "start", "engine" to engine))
        return true
    }

    /** Finish the take; the end event follows once the engine is done. */
    fun stop() {
        // Ignored before start() and on repeat calls, so the cap path and an outside stop do not
        // both run it.
        if (!active || stopping) return
        stopping = true
        // Clearing capturing ends the pump loop after its current read, and the loop then releases
        // the recorder.
        capturing = false
        when (engine) {
            PRECISE_ENGINE -> {
                try { pipeWrite?.close() } catch (_: Throwable) {} // EOF → final results
                pipeWrite = null
                try { recognizer?.stopListening() } catch (_: Throwable) {}
                // Safety net: if the recognizer never reports back, end the take anyway.
                handler.postDelayed({ finish() }, 1200)
            }
            // With the local engine, finishInput asks for its last words, which arrive through
            // onFinished; 2500ms later finish() runs regardless. If no local engine is running,
            // the take ends at once.
            FALLBACK_ENGINE -> offlineEngine?.let {
                it.finishInput()
                handler.postDelayed({ finish() }, 2500)
            } ?: finish()
            else -> {
                // Server engine: the take is already complete, so end it now.
                finish()
            }
        }
    }

    /** Abandon without an end event. */
    fun cancel(reason: String? = null) {
        if (!active || finished) return
        // finished is set first, so a later finish(), listener callbacks and the local text
        // callbacks all see the take as done.
        finished = true
        capturing = false
        releaseResources()
        Log.i(TAG, "speech cancelled${reason?.let { " ($it)" } ?: ""}")
        // Without a reason the cancel emits nothing; no WAV or end event follows in either case.
        if (reason != null) {
            emitter(mapOf("type" to "error", "code" to reason))
        }
    }

    // --- Audio pump -------------------------------------------------------

    private fun pumpAudio(record: AudioRecord) {
        // 640 samples is 40ms at 16kHz, and pcmBytes holds the same slice as 1280 little-endian
        // bytes.
        val shorts = ShortArray(640)
        val pcmBytes = ByteArray(1280)
        var sliceCounter = 0L
        try {
            while (capturing) {
                val read = record.read(shorts, 0, shorts.size)
                // Negative read results are error codes: the device is gone, so, as at the cap, the
                // pump releases the recorder and asks the main thread to end the take.
                if (read < 0) {
                    handler.post { stop() }
                    return
                }
                // A zero read just loops and re-checks capturing.
                if (read == 0) continue

                // Each sample is squared as an Int; 32768² is 1,073,741,824, which fits, and the
                // sum is kept as a Double. The low byte is stored first, matching the WAV data and
                // the pipe's PCM encoding.
                var sumSquares = 0.0
                for (i in 0 until read) {
                    val s = shorts[i].toInt()
                    sumSquares += s * s
                    pcmBytes[i * 2] = (s and 0xff).toByte()
                    pcmBytes[i * 2 + 1] = (s shr 8 and 0xff).toByte()
                }
                // This is the RMS of the slice; for example, a steady amplitude of 3277 is about
                // -20dBFS, which gives a level of about 0.78.
                val level = toLevel(Math.sqrt(sumSquares / read))
                // Locked because the WAV thread copies this buffer under the same lock.
                synchronized(pcmBuffer) { pcmBuffer.write(pcmBytes, 0, read * 2) }

                sliceCounter++
                if (sliceCounter % 2L == 0L) {
                    handler.post { emitLevel(level) }
                }

                // Read once into a local, so a concurrent stop or fallback cannot null it between
                // the check and the call.
                val offline = offlineEngine
                if (offline != null) {
                    offline.acceptSamples(shorts, read)
                } else if (engine == PRECISE_ENGINE) {
                    // Best-effort: the recognizer may have just closed its end.
                    try { pipeWrite?.write(pcmBytes, 0, read * 2) } catch (e: IOException) {
                        if (capturing) Log.w(TAG, "pipe write failed", e)
                    }
                }

                // The cap is checked after the slice is stored and forwarded, so the slice that
                // crosses it is still kept.
                if (SystemClock.elapsedRealtime() - startedAt >= MAX_RECORD_MS) {
                    limitReached = true
                    handler.post { stopAfterLimit() }
                    return
                }
            }
        } finally {
            try { record.stop() } catch (_: Throwable) {}
            try { record.release() } catch (_: Throwable) {}
            // Compared by identity, so the field is only cleared while it still points at this
            // recorder.
            if (audioRecord === record) audioRecord = null
        }
    }

    // --- Google on-device engine -----------------------------------------

    private fun startOnDeviceListening() {
        // This is also the restart entry after each phrase, so it returns early once stopping,
        // after a fallback, or when the read end is gone.
        if (!active || stopping || engine != PRECISE_ENGINE || !onDeviceSupported) return
        val read = pipeRead ?: return
        // The recognizer is created once and reused across restarts. A null or a throw from
        // creation leads to fallbackToLocal.
        val rec = recognizer ?: try {
            SpeechRecognizer.createOnDeviceSpeechRecognizer(context).also {
                it.setRecognitionListener(listener)
                recognizer = it
            }
        } catch (_: Throwable) {
            null
        } ?: run {
            // The on-device recognizer isn't available after all.
            fallbackToLocal()
            return
        }
        try {
            // Each restart passes the same read end, so the recognizer keeps reading the one
            // continuous pump stream.
            rec.startListening(buildIntent(read))
        } catch (e: Throwable) {
            Log.w(TAG, "startListening failed", e)
            fallbackToLocal()
        }
    }

    /**
     * Asks for free-form US English, preferring offline. The pipe is the audio source, described
     * as mono 16-bit PCM at 16kHz to match what the pump writes.
     */
    private fun buildIntent(read: ParcelFileDescriptor) =
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US")
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, read)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, SAMPLE_RATE)
            // Long silence windows so natural thinking pauses don't end the take.
            .putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 2500L)
            .putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 2500L)
            .apply {
                // Biasing strings are attached only when hints exist.
                if (hints.isNotEmpty()) {
                    putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS, ArrayList(hints))
                }
            }

    /**
     * The teardown of the Google path always runs, but a new engine is only chosen while the take
     * is active.
     */
    private fun fallbackToLocal() {
        try { recognizer?.destroy() } catch (_: Throwable) {}
        recognizer = null
        try { pipeRead?.close() } catch (_: Throwable) {}
        pipeRead = null
        if (!active) return
        // The local model when it is installed, otherwise the server engine.
        val fallback = if (OfflineModelInstaller.isInstalled(context)) FALLBACK_ENGINE
                       else FALLBACK_ENGINE_REMOTE
        Log.i(TAG, "speech: google unavailable, now $fallback")
        // engine is switched before the write end is closed, so the pump's next slice no longer
        // targets the pipe.
        engine = fallback
        try { pipeWrite?.close() } catch (_: Throwable) {}
        pipeWrite = null
        if (fallback == FALLBACK_ENGINE) startOfflineEngine()
        emitter(mapOf("type" to "engine", "engine" to fallback))
        // Once stop() has been asked, no Google final result will come, so the take ends here with
        // the text gathered so far.
        if (stopping) finish()
    }

    /**
     * Levels stop once stop() is asked, even though the pump may still post a few.
     */
    private fun emitLevel(level: Double) {
        if (active && !stopping) emitter(mapOf("type" to "level", "level" to level))
    }

    /**
     * Reached only from the pump's cap path, with limitReached already set.
     */
    private fun stopAfterLimit() {
        stop()
    }

    // --- RecognitionListener ----------------------------------------------

    private val listener = object : RecognitionListener {
        override fun onPartialResults(results: Bundle?) {
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()?.trim().orEmpty()
            // Blank partials are ignored, so a momentary empty hypothesis leaves the shown text in
            // place.
            if (text.isEmpty() || isDone()) return
            partialText = text
            emitText()
        }

        override fun onResults(results: Bundle?) {
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()?.trim().orEmpty()
            if (isDone()) return
            // An empty final result falls back to the last partial, so words already shown are
            // kept. For example, segments ["hi"] with partial "how are" and an empty result become
            // ["hi", "how are"].
            if (text.isNotEmpty()) segments.add(text) else if (partialText.isNotBlank()) {
                segments.add(partialText)
            }
            partialText = ""
            retryCount = 0
            emitText()
            // The restart is posted, so it runs after this callback returns.
            if (stopping) finish() else handler.post { startOnDeviceListening() }
        }

        override fun onError(error: Int) {
            if (isDone()) return
            when (error) {
                // A pause keeps the partial as a segment and restarts on the same pipe; during
                // stop it ends the take instead.
                SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> {
                    // The talker went quiet (natural pause); keep going.
                    if (partialText.isNotBlank()) {
                        segments.add(partialText)
                        partialText = ""
                    }
                    if (stopping) finish() else handler.post { startOnDeviceListening() }
                }
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> {
                    // The recognizer is busy; back off and retry.
                    if (stopping) finish()
                    else handler.postDelayed({ startOnDeviceListening() }, 300)
                }
                // Language errors are not retried; they switch the engine at once.
                SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
                SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> fallbackToLocal()
                else -> {
                    Log.w(TAG, "speech recognizer error $error")
                    if (stopping) {
                        finish()
                    } else {
                        // The backoff grows with retries: the first error waits 400ms, the second
                        // 800ms, and the third switches the engine.
                        retryCount++
                        if (retryCount >= 3) fallbackToLocal()
                        else handler.postDelayed({ startOnDeviceListening() }, 400L * retryCount)
                    }
                }
            }
        }

        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    // --- Local fallback ----------------------------------------------------

    private fun startOfflineEngine() {
        // Guards against a second local recognizer and against starting after the take has ended.
        if (!active || offlineEngine != null) return
        val recognizer = LocalCaptionRecognizer(
            context,
            onText = { text, finalResult ->
                if (!isDone()) {
                    // Final text is appended as a segment and clears the partial; non-final text
                    // replaces the partial.
                    if (finalResult) {
                        segments.add(text)
                        partialText = ""
                    } else {
                        partialText = text
                    }
                    emitText()
                }
            },
            onFailed = {
                // No usable model: fall back to the server engine.
                Log.w(TAG, "speech: offline model unusable, server only")
                offlineEngine = null
                engine = FALLBACK_ENGINE_REMOTE
                emitter(mapOf("type" to "engine", "engine" to FALLBACK_ENGINE_REMOTE))
                if (stopping) finish()
            },
            onLoading = { loading ->
                if (!isDone()) emitter(mapOf("type" to "loading", "loading" to loading))
            },
            onFinished = { text ->
                // The recognizer's last words end the take.
                if (!isDone()) {
                    // The last words become the partial, so joinedText() in finish() places them
                    // after the segments.
                    partialText = text
                    finish()
                }
            }
        )
        // The field is set only after start(), and until then the pump sends no samples to this
        // recognizer.
        recognizer.start()
        offlineEngine = recognizer
    }

    // --- Shared ------------------------------------------------------------

    private fun joinedText(): String = (segments + partialText)
        .filter { it.isNotBlank() }.joinToString(" ").trim()

    /**
     * Every text event carries the full joined transcript, not a delta; for example, segments
     * ["hello", "there"] with an empty partial give "hello there".
     */
    private fun emitText() {
        emitter(mapOf("type" to "text", "text" to joinedText()))
    }

    /**
     * Text, pump thread, elapsed time and engine are captured before releaseResources, which
     * clears the handler queue and stops the engines.
     */
    private fun finish() {
        if (finished) return
        finished = true
        val text = joinedText()
        val startedThread = pumpThread
        val elapsed = SystemClock.elapsedRealtime() - startedAt
        val finishedEngine = engine
        releaseResources()
        // The WAV writer joins the pump thread, so it runs off the main thread.
        thread(isDaemon = true, name = "viwa-speech-wav") {
            try {
                // Waits up to 500ms for the pump, so its last slice is in the buffer before the
                // copy; on timeout the WAV holds whatever is there.
                startedThread?.join(500)
            } catch (_: Throwable) {
            }
            val uri = try {
                writeWavFile()
            } catch (e: Throwable) {
                Log.w(TAG, "wav write failed", e)
                // A failed write still ends the take, with a null uri.
                null
            }
            // This post comes after releaseResources cleared the queue, so the clear does not
            // remove it.
            handler.post {
                emitEnd(finishedEngine, elapsed, text, uri)
            }
        }
    }

    private fun emitEnd(finishedEngine: String, elapsed: Long, text: String, uri: String?) {
        Log.i(TAG, "speech ended engine=$finishedEngine ${elapsed}ms «$text»")
        // durationMs is the elapsed time from start() to finish(), sent as a Double; limit tells
        // whether the 38s cap ended the take.
        emitter(mapOf(
            "type" to "end",
            "text" to text,
            "uri" to uri,
            "durationMs" to elapsed.toDouble(),
            "engine" to finishedEngine,
            "limit" to limitReached
        ))
    }

    private fun releaseResources() {
        active = false
        capturing = false
        // The handler is cleared first, which drops pending restarts, retries and safety-net
        // finishes so none of them run after release.
        handler.removeCallbacksAndMessages(null)
        offlineEngine?.stop()
        offlineEngine = null
        // Each call sits in its own try, so one failure does not skip the rest of the release.
        try { recognizer?.cancel() } catch (_: Throwable) {}
        try { recognizer?.destroy() } catch (_: Throwable) {}
        recognizer = null
        // Pipe write failures in the pump are only logged while capturing, which is already false
        // here.
        try { pipeWrite?.close() } catch (_: Throwable) {}
        try { pipeRead?.close() } catch (_: Throwable) {}
        pipeWrite = null
        pipeRead = null
    }

    private fun writeWavFile(): String? {
        val pcm = synchronized(pcmBuffer) { pcmBuffer.toByteArray() }
        // 3200 bytes is 100ms of 16-bit mono at 16kHz. Shorter takes return null before the
        // delete, so earlier files stay in place.
        if (pcm.size < SAMPLE_RATE * 2 / 10) return null // under 100ms is a tap, not a take
        val dir = File(context.cacheDir, "viwa-speech")
        dir.mkdirs()
        // Keep only the latest take.
        dir.listFiles()?.forEach { it.delete() }
        val file = File(dir, "take-${System.currentTimeMillis()}.wav")
        RandomAccessFile(file, "rw").use { out ->
            out.setLength(0)
            out.write(wavHeader(pcm.size))
            out.write(pcm)
        }
        // Returned as a file URI string for the end event.
        return file.toURI().toString()
    }

    /**
     * Builds the 44-byte little-endian PCM header: format 1, one channel, 16kHz, byte rate 32000,
     * block align 2 and 16 bits.
     */
    private fun wavHeader(dataLength: Int): ByteArray {
        val header = ByteArray(44)
        fun putAscii(offset: Int, text: String) {
            text.forEachIndexed { i, c -> header[offset + i] = c.code.toByte() }
        }
        fun putIntLE(offset: Int, value: Int) {
            header[offset] = (value and 0xff).toByte()
            header[offset + 1] = (value shr 8 and 0xff).toByte()
            header[offset + 2] = (value shr 16 and 0xff).toByte()
            header[offset + 3] = (value shr 24 and 0xff).toByte()
        }
        fun putShortLE(offset: Int, value: Int) {
            header[offset] = (value and 0xff).toByte()
            header[offset + 1] = (value shr 8 and 0xff).toByte()
        }
        val byteRate = SAMPLE_RATE * 2
        // The RIFF size counts everything after its own field, which is 36 header bytes plus the
        // data; one second of audio, 32000 bytes, gives 32036.
        putAscii(0, "RIFF"); putIntLE(4, dataLength + 36); putAscii(8, "WAVE")
        putAscii(12, "fmt "); putIntLE(16, 16); putShortLE(20, 1); putShortLE(22, 1)
        putIntLE(24, SAMPLE_RATE); putIntLE(28, byteRate); putShortLE(32, 2); putShortLE(34, 16)
        putAscii(36, "data"); putIntLE(40, dataLength)
        return header
    }

    /** dBFS mapped to a 0…1 level: -55dB and below is 0, -10dB and above is 1. */
    private fun toLevel(rms: Double): Double {
        // An RMS at or below 1 counts as silence, which also keeps log10 away from zero.
        if (rms <= 1) return 0.0
        val db = 20 * log10(rms / 32768.0)
        // The 45dB span from -55 to -10 maps linearly, so -32.5dB gives 0.5.
        return ((db + 55) / 45).coerceIn(0.0, 1.0)
    }

    companion object {
        /**
         * Engine ids are the strings sent in start, engine and end events.
         */
        private const val PRECISE_ENGINE = "google_on_device"

        /** The offline model on the phone. */
        private const val FALLBACK_ENGINE = "local"

        /** No usable model on the phone. */
        private const val FALLBACK_ENGINE_REMOTE = "server"

        private const val TAG = "ViwaSpeech"
        private const val SAMPLE_RATE = 16000
        /**
         * Caps one take; the pump checks it after each slice.
         */
        private const val MAX_RECORD_MS = 38_000L
    }
}
