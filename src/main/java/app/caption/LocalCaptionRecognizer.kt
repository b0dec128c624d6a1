package app.caption

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.k2fsa.sherpa.onnx.EndpointConfig
import com.k2fsa.sherpa.onnx.EndpointRule
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import expo.modules.viwabubble.OfflineModelInstaller
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

// Полностью локальное распознавание речи без интернета.
class LocalCaptionRecognizer(
    private val context: Context,
    // (текст, isFinal): частичные обновления + одна финальная фраза на реплику.
    private val onText: (String, Boolean) -> Unit,
    // Фатальная ошибка: модель не загрузилась.
    private val onFailed: () -> Unit,
    private val onLoading: (Boolean) -> Unit = {},
    private val onFinished: (String) -> Unit = {},
) {

    private val mainHandler = Handler(Looper.getMainLooper())
    // Holds up to 375 chunks. When it is full, acceptSamples drops the oldest chunk, so the lag
    // can never exceed that count.
    private val audioQueue = LinkedBlockingQueue<FloatArray>(75 * 5)
    @Volatile
    private var running = false
    // Входной поток закрыт: когда очередь опустеет, фоновый поток финализирует хвост
    // текущей фразы одним проходом модели и завершается.
    @Volatile
    private var inputFinished = false
    // Each start() takes a new generation; a decode thread of an earlier start sees it change and
    // ends, so one thread drains the queue.
    @Volatile
    private var generation = 0
    private var droppedChunkCount = 0L

    // Распознаватель держится между стартами, чтобы не пересоздавать его из файлов;
    // освобождается по таймеру после 3 минут простоя.
    private companion object {
        private var sharedRecognizer: OnlineRecognizer? = null
        /**
         * Inside this lambda "this" is the companion, so it locks the same monitor as
         * cacheRecognizer and loadRecognizer.
         */
        private val releaseTask = Runnable {
            synchronized(this) {
                sharedRecognizer?.release()
                sharedRecognizer = null
            }
        }
    }

    private fun createConfig(): OnlineRecognizerConfig {
        val feat = FeatureConfig(sampleRate = 16000, featureDim = 80)
        val transducer = OnlineTransducerModelConfig(
            encoder = OfflineModelInstaller.getFilePath(context, "encoder.onnx"),
            decoder = OfflineModelInstaller.getFilePath(context, "decoder.onnx"),
            joiner = OfflineModelInstaller.getFilePath(context, "joiner.onnx"),
        )
        val modelConfig = OnlineModelConfig(
            transducer = transducer,
            tokens = OfflineModelInstaller.getFilePath(context, "tokens.txt"),
            numThreads = 2,
        )
        // Правила определения конца фразы.
        val endpointConfig = EndpointConfig(
            rule1 = EndpointRule(false, 2.4f, 0.0f),
            rule2 = EndpointRule(true, 1.0f, 0.0f),
            rule3 = EndpointRule(false, 0.0f, 15.0f),
        )
        return OnlineRecognizerConfig(
            featConfig = feat,
            modelConfig = modelConfig,
            endpointConfig = endpointConfig,
            enableEndpoint = true,
            decodingMethod = "greedy_search",
        )
    }

    private fun decodeLoop(gen: Int) {
        val live = { running && gen == generation }
        val recognizer = loadRecognizer()
        if (recognizer == null) {
            if (gen != generation) return
            running = false
            mainHandler.post(onFailed)
            return
        }
        // If stop() came while the model was loading, the recognizer is cached for the next start
        // and no stream is created.
        if (!live()) {
            cacheRecognizer(recognizer)
            return
        }

        val stream = recognizer.createStream()
        // Для однократного лога о том, что модель догнала очередь звука.
        var caughtUp = false
        var lastPartial = ""
        try {
            while (live()) {
                // Пустая очередь после закрытия входа означает, что пора финализировать
                // хвост текущей фразы.
                val samples = audioQueue.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS)
                // The 100 ms timeout lets the loop notice stop() or finishInput() even when no
                // audio arrives.
                if (samples == null) {
                    if (inputFinished) break
                    continue
                }
                if (!caughtUp && audioQueue.isEmpty()) {
                    caughtUp = true
                    android.util.Log.i(
                        "ViwaCaptions",
                        "offline model caught up with the audio",
                    )
                }
                // This rate must match the 16000 Hz in the feature config.
                stream.acceptWaveform(samples, 16000)
                while (recognizer.isReady(stream)) recognizer.decode(stream)

                val text = recognizer.getResult(stream).text.trim()
                // Неизменившийся частичный текст в UI не отправляем.
                if (text.isNotEmpty() && text != lastPartial) {
                    lastPartial = text
                    // The running check happens on the main thread, so text queued before stop()
                    // is not delivered after it.
                    mainHandler.post {
                        if (live()) onText(text, false)
                    }
                }
                if (recognizer.isEndpoint(stream)) {
                    if (text.isNotEmpty()) {
                        android.util.Log.i("ViwaCaptions", "local final «$text»")
                        mainHandler.post {
                            if (live()) onText(text, true)
                        }
                    }
                    // Clearing lastPartial lets the next phrase's first partial through, even if
                    // it repeats the previous text.
                    recognizer.reset(stream)
                    lastPartial = ""
                }
            }
            if (inputFinished && live()) {
                // Хвост, который модель еще не выдала частичным, добираем одним проходом.
                stream.inputFinished()
                while (recognizer.isReady(stream)) recognizer.decode(stream)
                val tail = recognizer.getResult(stream).text.trim()
                // This is cleared before posting, so partials still queued on the main thread are
                // skipped and onFinished is the last callback.
                running = false
                mainHandler.post { onFinished(tail) }
            }
        } finally {
            stream.release()
            // This runs on exceptions too, so the native recognizer is kept and the 3-minute
            // release timer starts again.
            cacheRecognizer(recognizer)
        }
    }

    private fun cacheRecognizer(recognizer: OnlineRecognizer) {
        synchronized(Companion) {
            // If another instance cached a recognizer meanwhile, that one is released, so only one
            // recognizer is retained.
            sharedRecognizer?.release()
            sharedRecognizer = recognizer
        }
        mainHandler.removeCallbacks(releaseTask)
        mainHandler.postDelayed(releaseTask, 3 * 60_000L)
    }

    private fun loadRecognizer(): OnlineRecognizer? {
        synchronized(Companion) {
            mainHandler.removeCallbacks(releaseTask)
            sharedRecognizer?.let {
                // The recognizer is taken out of the cache, so two instances never decode with the
                // same one.
                sharedRecognizer = null
                return it
            }
        }
        mainHandler.post { onLoading(true) }
        val started = android.os.SystemClock.elapsedRealtime()
        val recognizer = runCatching { OnlineRecognizer(null, createConfig()) }.onSuccess {
            android.util.Log.i(
                "ViwaCaptions",
                "offline model loaded in ${android.os.SystemClock.elapsedRealtime() - started} ms",
            )
        }.onFailure {
            android.util.Log.w("ViwaCaptions", "offline model failed to load", it)
        }.getOrNull()
        mainHandler.post { onLoading(false) }
        return recognizer
    }

    fun start() {
        if (running) return
        running = true
        inputFinished = false
        val gen = ++generation
        thread(
            isDaemon = true,
            name = "viwa-captions-local",
            block = { decodeLoop(gen) },
        )
    }

    fun stop() {
        running = false
        audioQueue.clear()
    }

    // Нового звука не будет: поток дорабатывает очередь и финализирует последнюю фразу.
    fun finishInput() {
        inputFinished = true
    }

    // Кладет в очередь на распознавание.
    fun acceptSamples(samples: ShortArray, count: Int) {
        if (!running) return
        // This scales 16-bit PCM into [-1, 1). For example, -32768 becomes -1.0 and 16384 becomes
        // 0.5.
        val floats = FloatArray(count) { i -> samples[i] / 32768f }
        if (!audioQueue.offer(floats)) {
            // Очередь ограничена: если модель не успевает, выбрасываем самый старый кусок,
            // чтобы отставание не росло.
            audioQueue.poll()
            audioQueue.offer(floats)
            droppedChunkCount += 1
            // This logs on the 1st, 26th, 51st, and every 25th dropped chunk after that.
            if (droppedChunkCount % 25L == 1L) {
                android.util.Log.w(
                    "ViwaCaptions",
                    "local recognizer behind: dropped $droppedChunkCount chunks",
                )
            }
        }
    }
}
