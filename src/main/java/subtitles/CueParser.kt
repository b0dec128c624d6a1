package subtitles

import org.json.JSONArray
import org.json.JSONObject

// Reads the view's cuesJson and addedJson props. Pure; runs on the view's parse worker.
object CueParser {
  /**
   * cuesJson: an array of cues in start order,
   * `{"start": ms, "end": ms, "text": "...", "tokens": [{"text": "...", "kind": 0, "group": "g1"}],
   * "phrases": false, "meaning": false}`. Without "tokens" the words of the text are the tokens;
   * without "text" the tokens joined by spaces are the text. Anything else throws.
   */
  fun parseCues(json: String): Array<Cue> {
    val array = JSONArray(json)
    return Array(array.length()) { i ->
      val o = array.getJSONObject(i)
      val tokens = o.optJSONArray("tokens")?.let { t -> Array(t.length()) { token(t.getJSONObject(it)) } }
        ?: o.getString("text").split(' ').filter { it.isNotBlank() }.map { Token(it, 0, null) }.toTypedArray()
      Cue(
        startMs = o.getLong("start"),
        endMs = o.getLong("end"),
        text = if (o.has("text")) o.getString("text") else tokens.joinToString(" ") { it.text },
        tokens = tokens,
        hasPhrases = o.optBoolean("phrases", false),
        hasMeaning = o.optBoolean("meaning", false),
      )
    }
  }

  private fun token(o: JSONObject) =
    Token(o.getString("text"), o.optInt("kind", 0), if (o.isNull("group")) null else o.getString("group"))

  /**
   * addedJson: an array of the words the user has added, such as `["think", "so"]`. Each cue whose
   * tokens hold one of them (ignoring case and surrounding punctuation) maps to those token indices.
   */
  fun parseAdded(json: String, cues: Array<Cue>): Map<Int, IntArray> {
    val array = JSONArray(json)
    val words = (0 until array.length()).map { key(array.getString(it)) }.toHashSet()
    val added = HashMap<Int, IntArray>()
    cues.forEachIndexed { index, cue ->
      val hits = cue.tokens.indices.filter { key(cue.tokens[it].text) in words }
      if (hits.isNotEmpty()) added[index] = hits.toIntArray()
    }
    return added
  }

  private fun key(word: String) = word.trim { !it.isLetterOrDigit() }.lowercase()
}
