/*
 * Resolves a typed word to a dictionary entry by turning it into candidate forms and taking the
 * best-ranked row with a non-blank translation from one read-only database. An optional English
 * row then fills in a missing part of speech and phonetic, and supplies the example. Every query
 * goes through readDatabase, which turns a missing file, an empty file or any failure into null,
 * so callers treat null as not found. The companion helpers clean the raw columns.
 * findLeitnerEntry separately reads a review level and converts the stored date into days
 * remaining.
 */
package app.dictionary

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import expo.modules.viwaanywhere.TextProcessor
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Looks up dictionary entries and Leitner review status in the SQLite
 * databases kept in the app's files directory.
 */
class DictionaryLookup(context: Context) {
    /**
     * Every database file is opened relative to this folder under the application context's files
     * directory.
     */
    private val dbDir = File(context.applicationContext.filesDir, "SQLite")

    /**
     * Returns null for blank input, when no candidate has a translation, or when the translation
     * yields no usable section. The English row is optional.
     */
    fun lookup(text: String): DictionaryEntry? {
        val key = text.trim().lowercase()
        if (key.isEmpty()) return null
        // Order matters, because both queries rank matches by their position in this list, so
        // earlier candidates win.
        val terms = TextProcessor.lemmaCandidates(key)
        val fa = queryFaWords(terms) ?: return null
        val enEn = queryEnWords(terms)
        // A row may be found and still give no entry here, if splitting its translation leaves
        // nothing.
        val (translation, extras) = splitPartsOfSpeech(fa.translation) ?: return null
        // The shown word keeps the user's casing (trimmed), not the matched headword.
        return DictionaryEntry(
            word = text.trim(),
            pos = expandPosAbbreviation(fa.pos ?: enEn?.pos),
            phonetic = extractHeadword(fa.phonetic ?: enEn?.phonetic),
            main = translation,
            alts = extras,
            // Taken from the English dictionary's example column, preferring
            // a part that mentions the headword.
            example = enEn?.example?.let { pickMatchingPart(it, fa.headword) },
        )
    }

    /**
     * The word is normalized with the same routine used for normalized_word, so forms match. A
     * null level is reported as "new", and no row gives null.
     */
    fun findLeitnerEntry(word: String): LeitnerStatus? = readDatabase("") { db ->
        db.rawQuery(
            "SELECT level, next_review_date FROM leitner_words " +
                "WHERE normalized_word = ? LIMIT 1",
            arrayOf(TextProcessor.normalize(word)),
        ).use { cur ->
            if (!cur.moveToFirst()) return@use null
            // The day count can be null when the date is missing or unparseable, while the level
            // is still returned.
            LeitnerStatus(cur.getString(0) ?: "new", daysUntilReview(cur.getString(1)))
        }
    }

    /**
     * There is one placeholder per term in the IN list and one per WHEN, so the terms are bound
     * twice in that order. For terms [running, run] the args are [running, run, running, run].
     * "running" ranks 0 and "run" ranks 1, and ties go to the lowest id.
     */
    private fun queryEnWords(terms: List<String>): EnRow? = readDatabase("words_en_en.db") { db ->
        db.rawQuery(
            "SELECT pos, phonetic, example FROM dictionary " +
                "WHERE word IN (${terms.joinToString(",") { "?" }}) " +
                "AND definition IS NOT NULL AND TRIM(definition) != '' " +
                "ORDER BY CASE word ${terms.indices.joinToString(" ") { "WHEN ? THEN $it" }} " +
                "ELSE ${terms.size} END, id LIMIT 1",
            (terms + terms).toTypedArray(),
        ).use { cur ->
            if (!cur.moveToFirst()) return@use null
            EnRow(cur.getString(0), cur.getString(1), cur.getString(2))
        }
    }

    /**
     * Uses the same ranking as queryEnWords but requires a non-blank fa_translation.
     */
    private fun queryFaWords(terms: List<String>): FaRow? = readDatabase("") { db ->
        db.rawQuery(
            "SELECT en_word, pos, phonetic, fa_translation FROM dictionary " +
                "WHERE en_word IN (${terms.joinToString(",") { "?" }}) " +
                "AND fa_translation IS NOT NULL AND TRIM(fa_translation) != '' " +
                "ORDER BY CASE en_word ${terms.indices.joinToString(" ") { "WHEN ? THEN $it" }} " +
                "ELSE ${terms.size} END, id LIMIT 1",
            (terms + terms).toTypedArray(),
        ).use { cur ->
            if (!cur.moveToFirst()) return@use null
            // Null headword or translation become empty strings, so FaRow's fields need no null
            // checks.
            FaRow(cur.getString(0) ?: "", cur.getString(1), cur.getString(2), cur.getString(3) ?: "")
        }
    }

    /**
     * The return inside use leaves readDatabase only after the database is closed. Exceptions from
     * opening or from block are logged and become null, indistinguishable from no match.
     */
    private fun <T> readDatabase(fileName: String, block: (SQLiteDatabase) -> T?): T? {
        val file = File(dbDir, fileName)
        // Absent or zero-length files are skipped before opening, so they return null without a
        // logged warning.
        if (!file.exists() || file.length() == 0L) return null
        try {
            SQLiteDatabase.openDatabase(
                file.path,
                null,
                SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS,
            ).use { return block(it) }
        } catch (e: Exception) {
            Log.w("ViwaAnywhere", "reading $fileName failed", e)
            return null
        }
    }

    private data class EnRow(val pos: String?, val phonetic: String?, val example: String?)
    private data class FaRow(
        val headword: String,
        val pos: String?,
        val phonetic: String?,
        val translation: String,
    )

    companion object {
        private val POS_ABBREVIATIONS = mapOf(
            "" to "noun", "" to "noun", "" to "adjective",
            "" to "adverb", "" to "verb", "" to "verb",
            "" to "verb", "prep." to "preposition",
            "conj." to "conjunction", "pron." to "pronoun", "interj." to "interjection",
        )

        /** First trimmed part of [value], or null if it is empty or contains a hyphen. */
        fun extractHeadword(value: String?): String? {
            val head = (value ?: "").split(*charArrayOf()).firstOrNull()?.trim().orEmpty()
            if (head.isEmpty() || head.contains("-")) return null
            return head
        }

        /** Full part-of-speech name for the first part of [pos], or that part unchanged if unknown. */
        fun expandPosAbbreviation(pos: String?): String? {
            val key = pos?.split(*charArrayOf())?.firstOrNull()?.trim().orEmpty()
            if (key.isEmpty()) return null
            // Matching ignores case because the key is lowercased, but unknown keys come back with
            // their original case.
            return POS_ABBREVIATIONS[key.lowercase()] ?: key
        }

        /** Whole days from today until the review date, never negative; null if missing or unparseable. */
        fun daysUntilReview(value: String?): Int? {
            if (value.isNullOrBlank()) return null
            // First parses the first 19 characters as a seconds-precision timestamp in UTC, so any
            // fraction or zone suffix is ignored. If that throws, the first 10 characters are
            // parsed as a date in the default time zone.
            val targetUtc = runCatching {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }
                    .parse(value.take(19))
            }.getOrElse {
                runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value.take(10)) }
                    .getOrNull()
            } ?: return null
            val todayUtc = System.currentTimeMillis()
            // Both instants are truncated to local midnight, so the difference counts calendar
            // days in the device zone. A target later today gives 0, and one at 01:00 tomorrow
            // gives 1.
            val targetDay = startOfDay(targetUtc.time)
            val todayDay = startOfDay(todayUtc)
            val days = (targetDay - todayDay) / 86_400_000L
            // Past review dates produce negative days, clamped to 0.
            return days.toInt().coerceAtLeast(0)
        }

        /**
         * Uses the default Calendar, hence the device time zone.
         */
        private fun startOfDay(millis: Long): Long {
            val cal = Calendar.getInstance().apply {
                timeInMillis = millis
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }
            return cal.timeInMillis
        }

        /**
         * Blank parts are dropped after trimming.
         */
        private fun splitTrimmed(value: String): List<String> =
            value.split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }

        /**
         * Splits the raw translation field into cleaned sections and returns
         * the first two parts of the first section joined, together with up to
         * two distinct further parts not among them: the first part of each
         * later section, or the rest of the first section if there are none.
         */
        fun splitPartsOfSpeech(raw: String): Pair<String, List<String>>? {
            // Each section has two pattern replacements turned into spaces, is trimmed, and is
            // dropped if blank.
            val sections = raw.split(*charArrayOf())
                .map { it.replace(Regex(""), " ").replace(Regex(""), " ").trim() }
                .filter { it.isNotEmpty() }
            if (sections.isEmpty()) return null
            val leading = splitTrimmed(sections[0])
            if (leading.isEmpty()) return null
            // For leading parts [a, b, c] the translation joins a and b. With later sections
            // headed [d, a, e, f], extras are [d, e], because a is excluded and only two are kept.
            // With no later sections, extras come from [c].
            val translation = leading.take(2).joinToString("")
            val followingHeads = sections.drop(1)
                .mapNotNull { s -> splitTrimmed(s).firstOrNull() }
            val used = if (followingHeads.isEmpty()) leading.drop(2) else followingHeads
            val extras = used.filter { it !in leading.take(2) }.distinct().take(2)
            return translation to extras
        }

        /** First non-empty part of [raw] that contains [headword], ignoring case, else the first non-empty part. */
        fun pickMatchingPart(raw: String, headword: String): String? {
            val parts = raw.split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }
            // The headword is escaped so regex metacharacters in it match literally.
            val match = Regex("" + Regex.escape(headword.lowercase()), RegexOption.IGNORE_CASE)
            // Null only when raw has no non-empty parts.
            return parts.firstOrNull { it.contains(match) } ?: parts.firstOrNull()
        }
    }
}
