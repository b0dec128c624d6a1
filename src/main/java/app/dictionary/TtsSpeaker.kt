/*
 * Wraps the platform text-to-speech engine. A request made before initialization finishes is held
 * and spoken once the engine reports success. Only the latest such request is kept, and it is
 * dropped if initialization fails. QUEUE_FLUSH makes each new utterance cut off the current one.
 */
package app.dictionary

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

class TtsSpeaker(context: Context) {
    private var ready = false
    private var pendingSpeech: Pair<String, Boolean>? = null

    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        ready = status == TextToSpeech.SUCCESS
        if (ready) {
            pendingSpeech?.let { (text, british) -> speak(text, british) }
        }
        pendingSpeech = null
    }

    fun speak(text: String, british: Boolean) {
        if (!ready) {
            pendingSpeech = text to british
            return
        }
        tts.setLanguage(if (british) Locale.UK else Locale.US)
        tts.setSpeechRate(0.9f)
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "viwa-anywhere")
    }

    fun stop() {
        tts.stop()
    }

    fun shutdown() {
        tts.stop()
        tts.shutdown()
    }
}
