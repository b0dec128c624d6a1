/*
 * Sends authenticated JSON requests for writing feedback, sentence translation, phrase explanation
 * and flashcard creation or deletion, then turns each response's data object into an answer type.
 * Every public call reaches sendWithFallback. It needs a session token, runs on the IO dispatcher
 * and tries the endpoints from ServerProbe in order. It moves the first endpoint that answers to
 * the front when that endpoint was not already first. executeHttp performs one HttpURLConnection
 * exchange and maps failures to ApiException subtypes, while the companion helpers convert entry
 * kinds and split explanation text.
 */
package expo.modules.viwaanywhere

import android.content.Context
import app.dictionary.AnywhereConfig
import app.dictionary.AnywhereSession
import app.dictionary.CardDraft
import app.dictionary.EntryKind
import app.dictionary.ExerciseKind
import app.dictionary.ExplainAnswer
import app.dictionary.NoteItem
import app.dictionary.SentenceAnswer
import app.dictionary.SentencePhrase
import app.dictionary.ServerProbe
import app.dictionary.WriteAnswer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject
import expo.modules.viwaanywhere.ApiException.*

class ApiClient(
    private val context: Context,
    private val config: AnywhereConfig,
    private val session: AnywhereSession?,
) {
    suspend fun writeNotes(task: ExerciseKind, text: String): WriteAnswer {
        val body = JSONObject()
            .put("task", task.apiName())
            .put("text", text)
        val data = postJson("/api/v1/ai/anywhere/write", body).getJSONObject("data")
        val notes = data.optJSONArray("notes")
        // A missing notes array gives zero iterations, so items is empty rather than an error, and
        // notes whose trimmed from or why_fa is empty are dropped.
        val items = buildList {
            for (index in 0 until (notes?.length() ?: 0)) {
                val item = notes?.optJSONObject(index) ?: continue
                val from = item.optString("from").trim()
                val why = item.optString("why_fa").trim()
                if (from.isEmpty() || why.isEmpty()) continue
                add(NoteItem(from = from, to = item.optString("to").trim(), whyFa = why))
            }
        }
        // A blank result is thrown as ServerException carrying 200, even though the HTTP exchange
        // itself succeeded.
        val result = data.optString("result").takeIf { it.isNotBlank() }
            ?: throw ServerException(HttpURLConnection.HTTP_OK)
        // persian is true only when language is exactly fa, and a missing unchanged flag reads as
        // false.
        return WriteAnswer(
            persian = data.optString("language") == "fa",
            result = result,
            unchanged = data.optBoolean("unchanged"),
            notes = items,
        )
    }

    // Only a 404 triggers the fallback below; any other ServerException and every other exception
    // type propagates. The fallback makes a second request through explainPhrase and keeps only
    // its translation.
    suspend fun translateSentence(text: String): SentenceAnswer = try {
        val body = JSONObject().put("text", text)
        val data = postJson("/api/v1/ai/anywhere/sentence", body).getJSONObject("data")
        SentenceAnswer(
            translation = data.optString("translation"),
            phrases = buildList {
                val phrases = data.optJSONArray("phrases")
                for (index in 0 until (phrases?.length() ?: 0)) {
                    val item = phrases?.optJSONObject(index) ?: continue
                    val phrase = item.optString("text").trim()
                    val meaning = item.optString("meaning_fa").trim()
                    // Phrases with empty text or meaning are skipped, and because the type goes
                    // through parseType, unknown types become EntryKind.Other.
                    if (phrase.isEmpty() || meaning.isEmpty()) continue
                    add(
                        SentencePhrase(
                            text = phrase,
                            kind = parseType(item.optString("type")),
                            meaningFa = meaning,
                        ),
                    )
                }
            },
        )
    } catch (error: ServerException) {
        if (error.statusCode != HttpURLConnection.HTTP_NOT_FOUND) throw error
        // Without the sentence endpoint, fall back to a plain explanation of the text.
        SentenceAnswer(translation = explainPhrase(text).translation, phrases = emptyList())
    }

    suspend fun explainPhrase(
        phrase: String,
        currentLine: String? = null,
    ): ExplainAnswer {
        // When currentLine is null, the phrase itself is sent as the context line.
        val body = JSONObject()
            .put("selectedPhrase", phrase)
            .put(
                "context",
                JSONObject().put("currentLine", currentLine ?: phrase),
            )
        val data = postJson("/api/v1/ai/explain", body).getJSONObject("data")
        // parseExplanation splits explanation_fa into the main meaning and up to three other
        // meanings.
        val (meaningFa, otherMeanings) = parseExplanation(
            data.optString("explanation_fa"),
        )
        // Unlike parseType, this mapping turns unknown or missing types into null and does not
        // recognise collocation.
        return ExplainAnswer(
            translation = data.optString("translation"),
            kind = when (data.optString("type")) {
                "idiom" -> EntryKind.Idiom
                "phrasal_verb" -> EntryKind.Phrasal
                else -> null
            },
            meaning = meaningFa,
            otherMeanings = otherMeanings,
            example = data.optString("example").takeIf { it.isNotBlank() },
        )
    }

    suspend fun createFlashcard(
        card: CardDraft,
        translation: String,
    ): String {
        val body = card.toJson(translation)
        val result = postJson("/api/v1/me/flashcards", body)
        // getJSONObject and getString throw JSONException if data or its id is missing, so a reply
        // without an id fails instead of returning a value.
        return result.getJSONObject("data").getString("id")
    }

    suspend fun deleteFlashcard(id: String) {
        // With a null body, executeHttp opens no output stream and sets no Content-Type, and the
        // returned object is discarded.
        sendWithFallback("DELETE", "/api/v1/me/flashcards/$id", null)
    }

    private suspend fun postJson(
        path: String,
        body: JSONObject,
    ): JSONObject = sendWithFallback("POST", path, body)

    private suspend fun sendWithFallback(
        method: String,
        path: String,
        body: JSONObject?,
    ): JSONObject {
        // The token is checked before any network work, so a signed-out client fails without
        // consulting ServerProbe.
        val token = session?.token ?: throw SignedOutException()
        return withContext(Dispatchers.IO) {
            val endpoints = ServerProbe.orderedEndpoints(context, config)
            var lastOffline: ApiException? = null
            // Offline errors and tunnel gateway errors are remembered and the loop moves on. The
            // first success returns from withContext directly.
            endpoints.forEachIndexed { index, baseUrl ->
                try {
                    val result = executeHttp(baseUrl, method, path, body, token)
                    if (index > 0) ServerProbe.updateBaseFirst(config, baseUrl)
                    return@withContext result
                } catch (error: OfflineException) {
                    lastOffline = error
                } catch (error: ServerException) {
                    // Gateway errors from the tunnel move on to the next endpoint.
                    if (baseUrl == config.tunnelUrl &&
                        (error.statusCode in 502..504 || error.statusCode in 520..530)
                    ) {
                        lastOffline = error
                    } else {
                        // For example, a 503 from a non-tunnel endpoint, or a 404 from the tunnel,
                        // ends the loop here without trying later endpoints.
                        throw error
                    }
                }
            }
            // Only the last remembered error is thrown, and an empty endpoint list produces a
            // fresh OfflineException.
            throw lastOffline ?: OfflineException(IOException("no API address"))
        }
    }

    private fun executeHttp(
        baseUrl: String,
        method: String,
        path: String,
        body: JSONObject?,
        token: String,
    ): JSONObject {
        // Opening the connection and writing the body both happen inside this try, so a refused
        // connection or failed write becomes OfflineException before any status is read.
        val connection = try {
            (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                // A timeout while connecting or while waiting for the status is an IOException, so
                // it ends up as OfflineException.
                connectTimeout = 10_000
                readTimeout = 30_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                if (config.channel.isNotEmpty()) {
                    setRequestProperty("X-App-Channel", config.channel)
                }
                if (body != null) {
                    doOutput = true
                    setRequestProperty(
                        "Content-Type",
                        "application/json; charset=utf-8",
                    )
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
        } catch (error: IOException) {
            throw OfflineException(error)
        }
        return try {
            val status = try {
                connection.responseCode
            } catch (error: IOException) {
                throw OfflineException(error)
            }
            // Non-2xx replies are read from errorStream, which may be null. Null gives empty
            // content, and empty or non-JSON content parses to an empty object, so the status
            // mapping below still runs.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val content = stream
                ?.bufferedReader(Charsets.UTF_8)
                ?.use(BufferedReader::readText)
            val result = try {
                JSONObject(content.orEmpty())
            } catch (_: JSONException) {
                JSONObject()
            }
            if (status !in 200..299) {
                // For example, a 403 whose body has error.data.errorCode equal to QUOTA_EXCEEDED
                // becomes QuotaException, while a 403 without that code becomes
                // ServerException(403).
                when {
                    status == HttpURLConnection.HTTP_UNAUTHORIZED -> throw SignedOutException()
                    status == HttpURLConnection.HTTP_FORBIDDEN &&
                        extractErrorCode(result) == "QUOTA_EXCEEDED" -> throw QuotaException()
                    else -> throw ServerException(status)
                }
            }
            result
        } finally {
            // Runs on every path after the connection was created, including the exceptions thrown
            // above.
            connection.disconnect()
        }
    }

    // Returns null when either error or error.data is absent.
    private fun extractErrorCode(value: JSONObject): String? = value
        .optJSONObject("error")
        ?.optJSONObject("data")
        ?.optString("errorCode")

    companion object {
        // Phrasal maps to grammar rather than phrasal_verb, so this is not the inverse of
        // parseType. Null and any other kind become word.
        fun typeToString(type: EntryKind?): String = when (type) {
            EntryKind.Idiom -> "idiom"
            EntryKind.Phrasal -> "grammar"
            EntryKind.Collocation -> "collocation"
            else -> "word"
        }

        fun parseType(type: String): EntryKind = when (type) {
            "idiom" -> EntryKind.Idiom
            "phrasal_verb" -> EntryKind.Phrasal
            "collocation" -> EntryKind.Collocation
            else -> EntryKind.Other
        }

        // First cuts the text at the first marker if present. It then splits what follows the
        // second marker on either comma character, after removing trailing full stops, and keeps
        // at most three non-empty items. For example, main text, the second marker and four
        // comma-separated items give the trimmed main text and the first three items. Without the
        // second marker, the whole trimmed text is the main meaning and the list is empty.
        fun parseExplanation(raw: String): Pair<String, List<String>> {
            val withoutExamples = raw.indexOf("کل جمله:")
                .takeIf { it >= 0 }
                ?.let { raw.substring(0, it) }
                ?: raw
            val marker = "معانی دیگر:"
            val markerIndex = withoutExamples.indexOf(marker)
            if (markerIndex < 0) return withoutExamples.trim() to emptyList()
            val main = withoutExamples.substring(0, markerIndex).trim()
            val suffix = withoutExamples
                .substring(markerIndex + marker.length)
                .trim()
            val others = suffix
                .trimEnd('.', '。')
                .split('،', ',')
                .map(String::trim)
                .filter(String::isNotEmpty)
                .take(3)
            return main to others
        }
    }
}
