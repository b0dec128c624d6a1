package expo.modules.viwaanywhere

/**
 * Word-level diff between two sentences.
 *
 * Whitespace runs are tokens of their own and adjacent parts of the same kind are merged, so
 * joining all part `text` values of one side reproduces that string exactly.
 */
object WordDiffer {
  enum class DiffKind {
    Same,
    Removed,
    Added,
  }

  data class Part(val kind: DiffKind, val text: String)

  // Whitespace runs are kept as their own tokens (to preserve spacing); everything else
  // is split into space-separated chunks.
  private val tokenize = Regex("\\s+|[^\\s]+")

  // Longest-common-subsequence diff is O(n*m); cap sentence length to bound the table size.
  private const val SIZE_LIMIT = 400

  /**
   * @return the diff parts of [before] and [after], or null when either sentence exceeds
   * [SIZE_LIMIT] tokens.
   */
  fun diffWords(before: String, after: String): List<Part>? {
    val input = tokenize.findAll(before).map { it.value }.toList()
    val result = tokenize.findAll(after).map { it.value }.toList()
    // Empty strings give no tokens and an empty part list.
    if (input.size > SIZE_LIMIT || result.size > SIZE_LIMIT) return null
    val n = input.size
    val m = result.size
    // dp[i][j] is the common-subsequence length of input[i..] and result[j..]; row n and column m
    // stay 0 as the base case, and the table is at most 401 by 401.
    val dp = Array(n + 1) { IntArray(m + 1) }
    for (i in n - 1 downTo 0) {
      for (j in m - 1 downTo 0) {
        dp[i][j] =
          if (input[i] == result[j]) dp[i + 1][j + 1] + 1
          else maxOf(dp[i + 1][j], dp[i][j + 1])
      }
    }
    val out = ArrayList<Part>()
    var i = 0
    var j = 0
    while (i < n && j < m) {
      when {
        input[i] == result[j] -> {
          out.appendDiffPart(DiffKind.Same, input[i]); i++; j++
        }
        // Ties emit Removed before Added, so "a b" against "a c" gives Same "a ", Removed "b",
        // Added "c".
        dp[i + 1][j] >= dp[i][j + 1] -> {
          out.appendDiffPart(DiffKind.Removed, input[i]); i++
        }
        else -> {
          out.appendDiffPart(DiffKind.Added, result[j]); j++
        }
      }
    }
    // Once one side runs out, the rest of the other is all Removed or all Added.
    while (i < n) out.appendDiffPart(DiffKind.Removed, input[i++])
    while (j < m) out.appendDiffPart(DiffKind.Added, result[j++])
    return out
  }

  private fun MutableList<Part>.appendDiffPart(kind: DiffKind, text: String) {
    val last = lastOrNull()
    // Adjacent parts of one kind merge, so Same "a" followed by Same " " becomes Same "a ".
    if (last != null && last.kind == kind) {
      this[size - 1] = last.copy(text = last.text + text)
    } else {
      add(Part(kind, text))
    }
  }
}
