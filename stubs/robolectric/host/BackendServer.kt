// Stand-in for the app's backend (AnywhereConfig.apiUrl): a plain HTTP server on loopback (the
// JDK's com.sun.net.httpserver) with the endpoints ApiClient calls. It can't do the AI work: its
// answers are computed from each request (no canned text), in the shapes ApiClient parses. It
// answers 401 for a token it didn't issue (or, with expireAfterCard, one that has had its card),
// 403 QUOTA_EXCEEDED once a token's AI quota is spent, and 404 for an endpoint that was switched off.
package host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class BackendServer(private val aiQuota: Int = 20, private val expireAfterCard: Boolean = false) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  private val aiUsed = ConcurrentHashMap<String, Int>()

  /** Cards created by each token: id to the request body. */
  val cards = ConcurrentHashMap<String, MutableMap<String, JSONObject>>()

  /** Files it hosts (the model host), by path; served with Range, slowly when [slowFiles]. */
  val files = ConcurrentHashMap<String, ByteArray>()
  @Volatile var slowFiles = false

  /** Paths that answer 404, as if the server did not have them. */
  val switchedOff: MutableSet<String> = ConcurrentHashMap.newKeySet()

  /** Every request seen: method, path, Authorization header, body. */
  val requests = java.util.Collections.synchronizedList(ArrayList<String>())

  val url: String get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/") { exchange -> exchange.use { handle(it) } }
    server.start()
  }

  /** A token this server accepts. */
  fun issueToken(): String = "tok-${UUID.randomUUID()}".also { cards[it] = ConcurrentHashMap() }

  override fun close() = server.stop(0)

  private fun handle(exchange: HttpExchange) {
    val path = exchange.requestURI.path
    val method = exchange.requestMethod
    val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
    val auth = exchange.requestHeaders.getFirst("Authorization").orEmpty()
    requests += "$method $path $auth $body" + (exchange.requestHeaders.getFirst("Range")?.let { " range=$it" } ?: "")
    if (path == "/api/v1/ping") return send(exchange, 200, JSONObject().put("ok", true))
    if (method == "GET" && path.startsWith("/models/")) return serveFile(exchange, files[path.removePrefix("/models/")])
    if (path in switchedOff || switchedOff.any { path.startsWith("$it/") }) return send(exchange, 404, error("NOT_FOUND"))
    val token = auth.removePrefix("Bearer ")
    val owned = cards[token] ?: return send(exchange, 401, error("UNAUTHORIZED"))
    val json = if (body.isBlank()) JSONObject() else JSONObject(body)
    if (path.startsWith("/api/v1/ai/")) {
      val used = aiUsed.merge(token, 1, Int::plus)!!
      if (used > aiQuota) return send(exchange, 403, error("QUOTA_EXCEEDED"))
    }
    val data = when {
      method == "POST" && path == "/api/v1/ai/explain" -> explain(json.getString("selectedPhrase"), json.optJSONObject("context")?.optString("currentLine"))
      method == "POST" && path == "/api/v1/ai/anywhere/sentence" -> sentence(json.getString("text"))
      method == "POST" && path == "/api/v1/ai/anywhere/write" -> write(json.getString("task"), json.getString("text"))
      method == "POST" && path == "/api/v1/me/flashcards" ->
        JSONObject().put("id", "card-${owned.size + 1}-${json.getString("word").hashCode().toUInt()}").also { owned[it.getString("id")] = json }
      method == "DELETE" && path.startsWith("/api/v1/me/flashcards/") ->
        owned.remove(path.substringAfterLast('/'))?.let { JSONObject().put("id", path.substringAfterLast('/')) }
          ?: return send(exchange, 404, error("NOT_FOUND"))
      else -> return send(exchange, 404, error("NOT_FOUND"))
    }
    // A session that expires: the token is refused once it has had the card.
    if (expireAfterCard && path == "/api/v1/ai/explain") cards.remove(token)
    send(exchange, 200, JSONObject().put("data", data))
  }

  private fun words(text: String) = text.split(Regex("\\s+")).map { it.trim('.', ',', '!', '?', ';', ':', '"') }.filter { it.isNotEmpty() }

  // The "translation" is the text with its words in reverse order, marked so it can't pass for a real one.
  private fun translate(text: String) = "«" + words(text).reversed().joinToString(" ") + "»"

  private fun explain(phrase: String, line: String?): JSONObject {
    val parts = words(phrase)
    val others = if (parts.size > 1) "معانی دیگر: " + parts.joinToString("، ") { translate(it) } else ""
    return JSONObject()
      .put("translation", translate(phrase))
      .put("explanation_fa", "${translate(phrase)} (${parts.size}) $others".trim())
      .put("type", typeOf(parts))
      .put("example", line?.takeIf { it != phrase && it.contains(phrase, ignoreCase = true) } ?: "")
  }

  private fun typeOf(parts: List<String>) = when {
    parts.size == 2 && parts[1].lowercase() in PARTICLES -> "phrasal_verb"
    parts.size >= 3 -> "idiom"
    else -> "word"
  }

  // Phrases: each verb + particle pair, then each pair of capitalised words, in text order.
  private fun sentence(text: String): JSONObject {
    val parts = words(text)
    val phrases = JSONArray()
    for (i in 0 until parts.size - 1) {
      val pair = listOf(parts[i], parts[i + 1])
      val type = when {
        pair[1].lowercase() in PARTICLES -> "phrasal_verb"
        pair.all { it.first().isUpperCase() } -> "collocation"
        else -> continue
      }
      phrases.put(JSONObject().put("text", pair.joinToString(" ")).put("meaning_fa", translate(pair.joinToString(" "))).put("type", type))
    }
    return JSONObject().put("translation", translate(text)).put("phrases", phrases)
  }

  // Grammar: capital "I", a capital first letter and a closing full stop. Improve also drops
  // doubled words. Each change is a note.
  private fun write(task: String, text: String): JSONObject {
    val notes = JSONArray()
    var tokens = text.trim().split(Regex(" +"))
    fun note(from: String, to: String, why: String) = notes.put(JSONObject().put("from", from).put("to", to).put("why_fa", why))
    tokens = tokens.map { if (it == "i") "I".also { _ -> note("i", "I", "ضمیر I بزرگ نوشته می‌شود") } else it }
    if (task == "improve") tokens = tokens.filterIndexed { i, t -> (i == 0 || !t.equals(tokens[i - 1], true)).also { if (!it) note("$t $t", t, "کلمهٔ تکراری") } }
    var result = tokens.joinToString(" ")
    if (result.isNotEmpty() && result[0].isLowerCase()) {
      note(tokens[0], tokens[0].replaceFirstChar { it.uppercase() }, "جمله با حرف بزرگ شروع می‌شود")
      result = result.replaceFirstChar { it.uppercase() }
    }
    if (result.isNotEmpty() && result.last() !in ".!?") {
      note(tokens.last(), tokens.last() + ".", "جمله با نقطه تمام می‌شود")
      result += "."
    }
    val arabic = text.count { it in '\u0600'..'\u06FF' } > text.count { it in 'A'..'Z' || it in 'a'..'z' }
    return JSONObject().put("result", result).put("language", if (arabic) "fa" else "en")
      .put("unchanged", result == text).put("notes", notes)
  }

  // "Range: bytes=N-" gets 206 and the rest from N; anything else the whole file.
  private fun serveFile(exchange: HttpExchange, data: ByteArray?) {
    if (data == null) return send(exchange, 404, error("NOT_FOUND"))
    val from = exchange.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-").find(it)?.groupValues?.get(1)?.toInt() }
    val start = from?.coerceAtMost(data.size) ?: 0
    if (from != null) exchange.responseHeaders.add("Content-Range", "bytes $start-${data.size - 1}/${data.size}")
    exchange.sendResponseHeaders(if (from != null) 206 else 200, (data.size - start).toLong())
    exchange.responseBody.use { out ->
      for (offset in start until data.size step 1024) {
        runCatching { out.write(data, offset, minOf(1024, data.size - offset)); out.flush() }.onFailure { return }
        if (slowFiles) Thread.sleep(50)
      }
    }
  }

  private fun error(code: String) = JSONObject().put("error", JSONObject().put("data", JSONObject().put("errorCode", code)))

  private fun send(exchange: HttpExchange, status: Int, json: JSONObject) {
    val bytes = json.toString().toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  private companion object {
    val PARTICLES = setOf("up", "down", "out", "off", "on", "in", "away", "back", "over", "around")
  }
}
