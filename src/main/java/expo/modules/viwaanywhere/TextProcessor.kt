package expo.modules.viwaanywhere

import java.util.Locale

/**
 * Text helpers for the native overlay: whitespace cleanup, cutting,
 * classification, Latin-word extraction and lookup variants.
 */
internal object TextProcessor {

  data class TextCut(
    val text: String,
    val truncated: Boolean,
    val originalLength: Int,
  )

  enum class TextUnit {
    Word,
    Phrase,
    Sentence,
  }

  /** Longest text kept by [cutText]. */
  private const val MAX_TEXT_CHARS = 300

  /** A sentence end must lie at least this far in to be used as the cut point. */
  private const val SENTENCE_MIN = 150

  /** Trim punctuation from the EDGES only. */
  private fun MatchResult.trimPunctuation(): String =
    value.trim(*punctuation)

  /**
   * Matches every character of the block, its digits and punctuation included, not only letters.
   */
  private val arabicLetter = Regex("[\\u0600-\\u06FF]")
  private val latinLetter = Regex("[A-Za-z]")
  /**
   * Set intersection: any Unicode letter except ASCII A–Z, so accented Latin letters such as é
   * count as non-Latin.
   */
  private val nonLatinLetter = Regex("[\\p{L}&&[^A-Za-z]]")

  /** Extended Arabic-Indic digits, zero to nine. */
  private val easternDigits =
    charArrayOf('۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹')

  /** True when Arabic-block letters outnumber Latin letters. */
  fun isArabicDominant(text: String): Boolean {
    val hits = arabicLetter.findAll(text).count()

    // A tie, including text with neither script, gives false.
    return hits > latinLetter.findAll(text).count()
  }

  /** Word for zero or one Latin words, Phrase up to [maxWords], Sentence beyond. */
  fun classifyUnit(text: String, maxWords: Int): TextUnit {
    val count = wordCount(text)

    if (count == 0 || count == 1) return TextUnit.Word

    return if (count <= maxWords) TextUnit.Phrase else TextUnit.Sentence
  }

  /** Number of space-separated tokens that contain a Latin letter. */
  fun wordCount(text: String): Int =
    text.latinWords().size

  /**
   * Replaces everything that isn't a Unicode letter, number, apostrophe,
   * hyphen, or space with a space, trims, lowercases, and collapses
   * whitespace runs to single spaces.
   */
  fun normalize(value: String): String {
    // For "Don't, STOP!" the result is "don't stop".
    val cleaned = Regex("[^\\p{L}\\p{N}' -]").replace(value, " ").trim().lowercase(Locale.ROOT)
    return Regex("\\s+").replace(cleaned, " ")
  }

  /**
   * Longest Latin run of mixed-script text. Text without Latin letters gives
   * null; text with only Latin letters is returned as is.
   */
  fun longestWord(text: String): String? {
    if (!latinLetter.containsMatchIn(text)) return null
    if (!nonLatinLetter.containsMatchIn(text)) return text

    // Runs can span spaces, so "hello world" followed by Arabic text gives "hello world"; on equal
    // lengths the first run wins.
    return wordPattern.findAll(text)
      .map { it.trimPunctuation() }
      .filter { it.isLatinWord() }
      .maxByOrNull { it.length }
  }

  /** Renders the number with Extended Arabic-Indic digits. */
  fun toEasternDigits(number: Int): String =
    number.toString().map { char ->
      if (char.isDigit()) easternDigits[char - '0'] else char
    }.joinToString("")

  /** Trims spaces, punctuation and quotes from both ends. */
  fun stripPunctuation(text: String): String =
    text.trim(*punctuation)

  /** Collapses whitespace runs to single spaces and trims; null gives "". */
  fun collapseWhitespace(text: CharSequence?): String =
    Regex("\\s+").replace(text?.toString() ?: "", " ").trim()

  /**
   * Text up to 300 chars is kept whole. Longer text is cut within its first
   * 300 chars: after the last sentence end that is at least 150 chars in,
   * else at the last space, else at 300. The cut text is trimmed.
   */
  fun cutText(text: String): TextCut {
    if (text.length <= MAX_TEXT_CHARS) {
      return TextCut(
        text = text,
        truncated = false,
        originalLength = text.length,
      )
    }

    val capped = text.substring(0, MAX_TEXT_CHARS)
    val lastSentenceEnd = capped.indexOfLast { it == '.' || it == '!' || it == '?' }

    val cut =
      when {
        // Cutting after the mark keeps it: a "." at index 200 gives a cut of 201.
        lastSentenceEnd >= SENTENCE_MIN -> lastSentenceEnd + 1

        // Greater than 0 so a leading space never yields an empty cut; the space itself is left
        // out.
        capped.lastIndexOf(' ') > 0 -> capped.lastIndexOf(' ')

        else -> capped.lastIndex + 1
      }

    return TextCut(
      text = capped.substring(0, cut).trim(),
      truncated = true,
      originalLength = text.length,
    )
  }

  /**
   * The word itself, then base forms for common English endings
   * (-ies, -es, -s, -ied, -ed, -ing). Phrases get no variants.
   */
  fun lemmaCandidates(normalized: String): List<String> {
    val candidates = mutableListOf(normalized)
    if (normalized.contains(' ')) return candidates

    when {
      // Branch order matters because only the first match runs: "flies" gives "fly", not "flie".
      // At length 4, "ties" falls to the -es branch and gives "tie" and "ti".
      normalized.endsWith("ies") && normalized.length > 4 ->
        addCandidate(candidates, normalized.dropLast(3) + "y")

      normalized.endsWith("es") && normalized.length > 3 -> {
        addCandidate(candidates, normalized.dropLast(1))
        addCandidate(candidates, normalized.dropLast(2))
      }

      normalized.endsWith("s") && !normalized.endsWith("ss") && normalized.length > 3 ->
        addCandidate(candidates, normalized.dropLast(1))

      normalized.endsWith("ied") && normalized.length > 4 ->
        addCandidate(candidates, normalized.dropLast(3) + "y")

      // "stopped" gives "stopp", "stoppe", then "stop" from the doubled letter.
      normalized.endsWith("ed") && normalized.length > 3 -> {
        val stem = normalized.dropLast(2)
        addCandidate(candidates, stem)
        addCandidate(candidates, normalized.dropLast(1))
        if (stem.endsWithDoubleLetter()) addCandidate(candidates, stem.dropLast(1))
      }

      // "running" gives "runn", "runne", then "run".
      normalized.endsWith("ing") && normalized.length > 4 -> {
        val stem = normalized.dropLast(3)
        addCandidate(candidates, stem)
        addCandidate(candidates, stem + "e")
        if (stem.endsWithDoubleLetter()) addCandidate(candidates, stem.dropLast(1))
      }
    }
    return candidates
  }

  // Adds a candidate of at least two chars that is not listed yet.
  private fun addCandidate(candidates: MutableList<String>, candidate: String) {
    // Keeps first-seen order, with the input word always first.
    if (candidate.length >= 2 && candidate !in candidates) {
      candidates.add(candidate)
    }
  }

  private val punctuation =
    charArrayOf(' ', '.', ',', '!', '?', ';', ':', '"', '\u201C', '\u201D',
      '\u00AB', '\u00BB', '(', ')', '[', ']', '-', '\u2013', '\u2014')

  // A run of Latin words with their inner punctuation.
  private val wordPattern = Regex(
    "[A-Za-z0-9][A-Za-z0-9 '’,.!?;:()\\-]*",
  )

  private fun String.isLatinWord(): Boolean =
    latinLetter.containsMatchIn(this)

  /**
   * Splits on single spaces only, so words joined by tabs or newlines count as one token; "123" is
   * not counted.
   */
  private fun String.latinWords(): List<String> =
    split(' ').filter { it.isLatinWord() }

  private fun String.endsWithDoubleLetter() =
    length >= 3 && this[lastIndex] == this[lastIndex - 1]
}
