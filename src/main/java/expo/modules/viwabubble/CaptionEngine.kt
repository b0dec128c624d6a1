package expo.modules.viwabubble

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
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

import app.caption.LocalCaptionRecognizer

import java.io.IOException

import kotlin.concurrent.thread
import kotlin.math.max

/**
 * Owns the playback capture, the pipe and whichever recognizer is running. A single pump thread
 * reads audio while running. Speech-service callbacks, restarts and pack polls run on the main
 * looper.
 */
class CaptionEngine(
    private val context: Context,
    private val projection: MediaProjection,
    private val onText: (text: String, isFinal: Boolean) -> Unit,
    private val onProblem: (CaptionProblem) -> Unit,
    private val onPackReady: () -> Unit,
    private val onLocalLoading: (Boolean) -> Unit,
) {
    enum class CaptionProblem {
        NoRecognizer,
        NoOfflinePack,
        /** Older Android: no way to transcribe on-device without the model. */
        NeedsLocalModel,
        CaptureSilent,
        RecognizerError
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var audioRecord: AudioRecord? = null
    private var recognizer: SpeechRecognizer? = null
    private var pipeRead: ParcelFileDescriptor? = null
    private var pipeWriter: ParcelFileDescriptor.AutoCloseOutputStream? = null
    @Volatile private var running = false

    @Volatile private var onsetTime = 0L
    private var partialSeen = false
    /** Loud frames captured; still zero after a few seconds means the capture is silent. */
    @Volatile private var loudFrames = 0L
    @Volatile private var frameCount = 0L
    private var failures = 0
    /** The offline model, used when Google's on-device English is unavailable. */
    @Volatile private var offlineRecognizer: LocalCaptionRecognizer? = null
    /** Guards the one-time request to Android to fetch the English pack. */
    private var downloadRequested = false

    /**
     * Whether the on-device speech service exists on this device.
     */
    private var onDeviceAvailable: Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        SpeechRecognizer.isOnDeviceRecognitionAvailable(context)

    /** Which recognizer is working. */
    val engine: String
        get() = when {
            // The local model is checked first because, while it runs, it takes all the audio.
            offlineRecognizer != null -> ENGINE_LOCAL
            onDeviceAvailable -> ENGINE_GOOGLE_ON_DEVICE
            else -> ENGINE_GOOGLE_NETWORK
        }

    /** True when live captions run on the phone with no network involved. */
    val offlineCapable: Boolean get() = onDeviceAvailable

    /**
     * Start capturing. Prefers the on-device speech service, otherwise the local model,
     * otherwise the network recognizer. Reports the problem and returns false when none
     * of them can be used or the capture is refused.
     */
    fun start(): Boolean {
        // Calling start() again while running does nothing.
        if (running) return true

        val offlineReady = OfflineModelInstaller.isInstalled(context)
        // On-device speech wins over the local model even when the model is installed.
        val useOfflineModel = !onDeviceAvailable && offlineReady
        val canSpeakAtAll = onDeviceAvailable || offlineReady

        if (!canSpeakAtAll) {
            // Before Android 13 only the local model can transcribe the capture.
            if (!onDeviceSdk) {
                onProblem(CaptionProblem.NeedsLocalModel)
                return false
            }
            // Without on-device speech, use the network recognizer where the device offers one.
            if (!SpeechRecognizer.isRecognitionAvailable(context)) {
                onProblem(CaptionProblem.NoRecognizer)
                return false
            }
            // otherwise fall through to Google's recognizer below
        }

        val captureConfig = AudioPlaybackCaptureConfiguration.Builder(projection)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .build()

        val format = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
            .build()

        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // A capture builder that throws is treated like a refusal and reported as CaptureSilent.
        val record = runCatching {
            AudioRecord.Builder()
                .setAudioPlaybackCaptureConfig(captureConfig)
                .setAudioFormat(format)
                .setBufferSizeInBytes(max(minBuffer, 5120))
                .build()
        }.getOrElse {
            Log.w(TAG, "playback capture refused", it)
            null
        }
        if (record == null) {
            onProblem(CaptionProblem.CaptureSilent)
            return false
        }

        // The pipe exists only from Android 13, where the recognizer intent can name it as the
        // audio source.
        if (onDeviceSdk) {
            val pipe = ParcelFileDescriptor.createPipe()
            pipeRead = pipe[0]
            pipeWriter = ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])
        }
        audioRecord = record
        running = true
        // running is set before the pump starts, so its loop does not exit at once.
        record.startRecording()

        // The pump feeds the silence check, the first-words latency clock and
        // whichever recognizer is running.
        thread(isDaemon = true, name = "viwa-captions-pump") { pump(record) }

        when {
            useOfflineModel -> ensureOfflineModel()
            // On-device recognizers must be constructed on the main thread.
            else -> mainHandler.post { startRecognitionLater() }
        }
        Log.i(TAG, "started, engine=$engine")
        return true
    }

    private fun startRecognitionLater() {
        // Create on the main thread that instance's callbacks will be delivered on.
        if (!running || offlineRecognizer != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return

        // The recognizer is created once and reused across restarts until something destroys it
        // and clears the field.
        val sr = recognizer ?: run {
            if (onDeviceAvailable) {
                SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
            } else {
                SpeechRecognizer.createSpeechRecognizer(context)
            }.also {
                it.setRecognitionListener(listener)
                recognizer = it
            }
        }
        // pipeRead is null only below Android 13.
        val read = pipeRead ?: return
        val intent = buildRecognizerIntent(read)
        // Reset per session, so first-words latency is logged once per listening session.
        partialSeen = false
        runCatching { sr.startListening(intent) }
            .onFailure {
                Log.w(TAG, "startListening failed", it)
                onProblem(CaptionProblem.RecognizerError)
            }
    }

    private val listener = object : RecognitionListener {
        override fun onResults(results: Bundle?) {
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()?.trim().orEmpty()
            val delay = onsetTime.let { if (it > 0L) SystemClock.elapsedRealtime() - it else -1L }
            Log.i(TAG, "final «$text»" + if (delay >= 0) " (${delay} ms after onset)" else "")
            if (text.isNotEmpty()) onText(text, true)
            onsetTime = 0L
            failures = 0
            // The recognizer stops after delivering results, so listening is restarted at once to
            // keep captions continuous.
            postRestart(0)
        }

        override fun onPartialResults(partialResults: Bundle?) {
            val text = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()?.trim().orEmpty()
            if (text.isEmpty()) return
            if (!partialSeen) {
                partialSeen = true
                val onset = onsetTime
                if (onset > 0L) {
                    Log.i(TAG, "latency first words ${SystemClock.elapsedRealtime() - onset} ms")
                }
            }
            // Every partial result is logged, so the pipeline is verifiable end to end.
            Log.i(TAG, "partial «$text»")
            onText(text, false)
        }

        override fun onError(error: Int) {
            Log.d(TAG, "error $error")
            // Any error ends the turn, so a stale onset must not carry into the next latency
            // measure.
            onsetTime = 0L
            when (error) {
                SpeechRecognizer.ERROR_NO_MATCH -> {
                    // Legitimate internal timeout; reset the counter and keep listening.
                    failures = 0
                    postRestart(0)
                }
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> {
                    // Normal end of a turn, not a failure.
                    failures = 0
                    postRestart(0)
                }
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> {
                    // A busy recognizer is retried after 300 ms and does not count as a failure.
                    postRestart(300)
                }
                SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
                SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> {
                    // On-device model missing.
                    if (offlineCapable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        selectEngine()
                    } else {
                        onProblem(CaptionProblem.NoRecognizer)
                    }
                }
                else -> {
                    Log.w(TAG, "recognizer error $error")
                    onProblem(CaptionProblem.RecognizerError)
                    // Backoff grows 800, 1600, 2400 and 3200 ms. The fifth consecutive failure
                    // stops restarting, although each failure is still reported. A final result or
                    // a timeout resets the count.
                    if (++failures < MAX_RETRIES) {
                        postRestart(failures * 800L)
                    }
                }
            }
        }

        override fun onBeginningOfSpeech() { Log.d(TAG, "speech begins") }
        override fun onEndOfSpeech() { Log.d(TAG, "speech ends") }
        override fun onReadyForSpeech(params: Bundle?) { Log.d(TAG, "ready") }
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    private fun buildRecognizerIntent(audioSource: ParcelFileDescriptor): Intent {
        // The audio-source extras must match what the pump writes: one channel, PCM 16-bit,
        // SAMPLE_RATE.
        return Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US")
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            .putExtra("android.speech.extra.AUDIO_SOURCE", audioSource)
            .putExtra("android.speech.extra.AUDIO_SOURCE_CHANNEL_COUNT", 1)
            .putExtra("android.speech.extra.AUDIO_SOURCE_ENCODING", AudioFormat.ENCODING_PCM_16BIT)
            .putExtra("android.speech.extra.AUDIO_SOURCE_SAMPLING_RATE", SAMPLE_RATE)
            // Finalise on roughly a sentence pause rather than holding a phrase open.
            .putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 1500L)
            .putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 1500L)
    }

    private fun postRestart(delayMs: Long) {
        if (!running) return
        mainHandler.postDelayed({ startRecognitionLater() }, delayMs)
    }

    private fun pump(record: AudioRecord) {
        val buffer = ShortArray(FRAME_SAMPLES)
        val bytes = ByteArray(FRAME_SAMPLES * 2)
        var lastLoud = SystemClock.elapsedRealtime()
        val startTime = SystemClock.elapsedRealtime()
        var silenceFlagged = false
        while (running) {
            val read = record.read(buffer, 0, buffer.size)
            // An error code (capture revoked, audio server gone, a record stop() released) ends the
            // pump for this start, as a failed pipe write does.
            if (read < 0) {
                if (running) Log.w(TAG, "capture read failed ($read)")
                break
            }
            if (read == 0) continue
            frameCount++
            var sumSquares = 0.0
            for (i in 0 until read) {
                sumSquares += buffer[i].toDouble() * buffer[i]
                val sample = buffer[i].toInt()
                val j = i * 2
                bytes[j] = (sample and 0xFF).toByte()
                // The pipe carries little-endian 16-bit PCM, matching the encoding named in the
                // recognizer intent. For example, sample -2 (0xFFFE) is written as 0xFE then 0xFF.
                bytes[j + 1] = (sample shr 8 and 0xFF).toByte()
            }
            // Onset is the start of a loud stretch, not the first loud frame.
            val rms = Math.sqrt(sumSquares / read)
            val now = SystemClock.elapsedRealtime()
            // The threshold is on the 16-bit sample scale, whose peak is 32767.
            if (rms > 600) {
                loudFrames++
                if (now - lastLoud > 350 && onsetTime == 0L) onsetTime = now
                lastLoud = now
            }
            // This check runs once, 4 s after the pump starts, and reports only if no loud frame
            // has been seen at all.
            if (!silenceFlagged && now - startTime > 4000L) {
                silenceFlagged = true
                if (loudFrames == 0L) {
                    Log.w(TAG, "capture is silent: the playing app may not allow capture, or nothing plays")
                    // onProblem is posted to the main thread rather than called from the pump
                    // thread.
                    mainHandler.post { reportSilence() }
                }
            }
            // The local model takes the audio while it runs; otherwise it goes down
            // the pipe to the speech service.
            val local = offlineRecognizer
            // offlineRecognizer is re-read on every frame, so clearing it sends the following
            // frames back down the pipe.
            if (local != null) {
                local.acceptSamples(buffer, read)
                continue
            }
            try {
                pipeWriter?.write(bytes, 0, read * 2)
            } catch (e: IOException) {
                if (running) Log.w(TAG, "pipe write failed", e)
                // A write failure ends the pump for this start. When stop() closes the writer, the
                // failing write is not logged because running is already false.
                break
            }
        }
    }

    private fun reportSilence() = onProblem(CaptionProblem.CaptureSilent)

    /** Decode the audio with the app's own local model. */
    private fun ensureOfflineModel() {
        if (!running || offlineRecognizer != null) return
        val local = LocalCaptionRecognizer(
            context, onText,
            { onOfflineUnusable() },
            { loading -> forwardLocalLoading(loading) },
        )
        local.start()
        offlineRecognizer = local
    }

    private fun onOfflineUnusable() {
        Log.w(TAG, "offline model unusable: dropping it")
        // Clearing this returns the pump's audio to the pipe.
        offlineRecognizer = null
        // Remove the model that could not start.
        OfflineModelInstaller.deleteModel(context)
        // A restart needs the pipe, which exists only from Android 13.
        if (onDeviceSdk && SpeechRecognizer.isRecognitionAvailable(context)) {
            postRestart(0)
        } else {
            onProblem(CaptionProblem.NoRecognizer)
        }
    }

    private fun forwardLocalLoading(loading: Boolean) {
        if (running) onLocalLoading(loading)
    }

    /**
     * Polls for the English speech pack while on-device recognition is unavailable.
     */
    private val packCheck = object : Runnable {
        override fun run() {
            // Polling stops after stop() or once on-device speech is back.
            if (!running || offlineCapable) return
            SpeechPackManager.checkPackStatus(context) { status ->
                if (!running || offlineCapable) return@checkPackStatus
                if (status == SpeechPackManager.PackStatus.Installed) {
                    Log.i(TAG, "English pack installed: back to on-device")
                    // The flag must be set before the restart, so startRecognitionLater creates
                    // the on-device recognizer instead of reusing the network one.
                    onDeviceAvailable = true
                    failures = 0
                    // The pack is here, so the offline model is no longer needed.
                    offlineRecognizer?.stop()
                    offlineRecognizer = null
                    runCatching { recognizer?.destroy() }
                    recognizer = null
                    onPackReady()
                    postRestart(0)
                } else {
                    // Keep checking until the pack lands.
                    mainHandler.postDelayed(this, 15000L)
                }
            }
        }
    }

    /**
     * Pick the recognizer and make sure English speech can become available on the phone.
     * Called when the on-device service reports that the language model is missing.
     */
    private fun selectEngine() {
        // Removing first keeps a single pending poll when language errors repeat.
        mainHandler.removeCallbacks(packCheck)
        mainHandler.postDelayed(packCheck, 15000L)

        // Ask Android, once, to fetch the English pack.
        if (!downloadRequested) {
            val sr = recognizer
            val read = pipeRead
            if (sr != null && read != null) {
                downloadRequested = true
                // The download is requested through the existing recognizer, so this must come
                // before it is destroyed below.
                runCatching { sr.triggerModelDownload(buildRecognizerIntent(read)) }
                    .onSuccess { Log.i(TAG, "asked Android to download the English pack") }
                    .onFailure { Log.w(TAG, "model download request failed", it) }
            }
        }
        // The service was already created and bound; drop it before any replacement.
        runCatching { recognizer?.destroy() }
        recognizer = null
        // From here, engine and offlineCapable report false, the pack poll keeps running, and the
        // next start creates the network recognizer.
        onDeviceAvailable = false
        when {
            OfflineModelInstaller.isInstalled(context) -> {
                Log.i(TAG, "on-device English unavailable: using Viwa's offline model")
                ensureOfflineModel()
            }
            // Without the local model, fall back to the network recognizer where one exists.
            SpeechRecognizer.isRecognitionAvailable(context) -> {
                Log.i(TAG, "on-device English unavailable: using the network recognizer")
                onProblem(CaptionProblem.NoOfflinePack)
                postRestart(0)
            }
            else -> onProblem(CaptionProblem.NoRecognizer)
        }
    }

    fun stop() {
        // Cleared first, so the pump loop and pending callbacks bail out.
        running = false
        // This drops pending restarts and pack polls. A pack-status callback already in flight is
        // caught by its own running check.
        mainHandler.removeCallbacksAndMessages(null)
        // Shut the models down before tearing down their inputs.
        offlineRecognizer?.stop()
        offlineRecognizer = null
        runCatching { recognizer?.cancel() }
        runCatching { recognizer?.destroy() }
        recognizer = null
        runCatching { audioRecord?.stop() }
        runCatching { audioRecord?.release() }
        audioRecord = null
        runCatching { pipeWriter?.close() }
        runCatching { pipeRead?.close() }
        pipeWriter = null
        pipeRead = null
        Log.i(TAG, "stopped; frames=$frameCount loud=$loudFrames")
    }

    companion object {
        private const val TAG = "ViwaCaptions"
        private const val SAMPLE_RATE = 16000
        /**
         * At 16000 Hz, 640 samples is 40 ms of audio per read, which is 1280 bytes on the pipe.
         */
        private const val FRAME_SAMPLES = 640
        private const val MAX_RETRIES = 5
        /** On-device speech recognition exists only from Android 13. */
        private val onDeviceSdk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

        const val ENGINE_LOCAL = "local"
        const val ENGINE_GOOGLE_ON_DEVICE = "google_on_device"
        const val ENGINE_GOOGLE_NETWORK = "google_network"
    }
}
