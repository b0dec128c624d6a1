/*
 * Holds a card's word, type, translation and optional details, and turns them into a JSON object
 * that stores translation under the aiBaseTranslation key.
 */
package app.dictionary

import org.json.JSONObject

 data class CardDraft(
    val word: String,
    val type: String,
    val translation: String,
    val pos: String? = null,
    val phonetic: String? = null,
    val contextSentence: String? = null,
    val aiContextualMeaning: String? = null,
) {
    /**
     * Null optional fields and a null clientCardId are left out of the object entirely, never
     * written as JSON nulls.
     */
    fun toJson(clientCardId: String?): JSONObject = JSONObject().apply {
        put("word", word)
        put("type", type)
        put("aiBaseTranslation", translation)
        pos?.let { put("pos", it) }
        phonetic?.let { put("phonetic", it) }
        contextSentence?.let { put("contextSentence", it) }
        aiContextualMeaning?.let { put("aiContextualMeaning", it) }
        if (clientCardId != null) put("clientCardId", clientCardId)
    }
}
