/*
 * Pins the pure text rules with plain JUnit and no Android runtime. It covers how TextProcessor
 * classifies a selection by its count of Latin words, finds runs of Latin words and judges script
 * dominance. It also covers how cutText shortens long text and how lemma candidates and
 * normalization are formed. The last test checks how WordDiffer splits two texts into Same,
 * Removed and Added runs.
 */
package expo.modules.viwaanywhere

import expo.modules.viwaanywhere.TextProcessor.TextUnit
import expo.modules.viwaanywhere.WordDiffer.DiffKind
import expo.modules.viwaanywhere.WordDiffer.Part
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TextRulesTest {
  @Test
  fun unitsCountLatinWordsOnly() {
    assertEquals(TextUnit.Word, TextProcessor.classifyUnit("run", 3))
    // The second argument is a word limit: three words at limit 3 is a Phrase, and the four-word
    // line below is a Sentence at 3 but still a Phrase at 5.
    assertEquals(TextUnit.Phrase, TextProcessor.classifyUnit("give it up", 3))
    assertEquals(TextUnit.Sentence, TextProcessor.classifyUnit("give it up now", 3))
    assertEquals(TextUnit.Phrase, TextProcessor.classifyUnit("give it up now", 5))
    // Neither Latin nor Eastern Arabic digits count as words, so this is a single Word.
    assertEquals(TextUnit.Word, TextProcessor.classifyUnit("run 123 ۱۲", 3))
    // The result is the longest stretch of consecutive Latin words, here two, skipping
    // Arabic-script words; with no Latin word at all the result is null.
    assertEquals("hello world", TextProcessor.longestWord("سلام hello world دنیا hi"))
    assertNull(TextProcessor.longestWord("سلام ۱۲۳"))
    // Four Arabic-script letters against two Latin letters is dominant, while two against two is
    // not, so a tie does not count.
    assertTrue(TextProcessor.isArabicDominant("سلام hi"))
    assertFalse(TextProcessor.isArabicDominant("سل hi"))
  }

  @Test
  fun cutPrefersASentenceEndThenASpace() {
    // The full stop sits at index 199, inside the 300-character cap, so the cut ends right after
    // it, is marked truncated and still reports the full original length.
    val sentence = "a".repeat(199) + ". " + "b ".repeat(100)
    assertEquals(TextProcessor.TextCut("a".repeat(199) + ".", true, sentence.length), TextProcessor.cutText(sentence))
    // The only stop here is at index 20 and is not used. The spaces fall at 24 + 3k, the last one
    // under 300 is at 297, and the cut ends just before it.
    val early = "a".repeat(20) + ". " + "bb ".repeat(100)
    assertEquals(297, TextProcessor.cutText(early).text.length)
    // With neither a space nor a stop, the text is cut hard at 300 characters.
    assertEquals(300, TextProcessor.cutText("x".repeat(400)).text.length)
    assertFalse(TextProcessor.cutText("short.").truncated)
  }

  @Test
  fun lemmasFollowTheFirstMatchingEnding() {
    // The input itself always comes first, followed by candidates from the first matching ending
    // only: "ies" becomes "y", and "es" yields both the "s"-stripped and the "es"-stripped forms.
    assertEquals(listOf("flies", "fly"), TextProcessor.lemmaCandidates("flies"))
    assertEquals(listOf("boxes", "boxe", "box"), TextProcessor.lemmaCandidates("boxes"))
    // For "ed" and "ing" the candidates come in this order: the stripped stem, the stem plus "e",
    // then the stem with its doubled final consonant undone.
    assertEquals(listOf("stopped", "stopp", "stoppe", "stop"), TextProcessor.lemmaCandidates("stopped"))
    assertEquals(listOf("running", "runn", "runne", "run"), TextProcessor.lemmaCandidates("running"))
    // The double "s" in "glass" does not count as a plural ending, and multi-word input comes back
    // unchanged.
    assertEquals(listOf("glass"), TextProcessor.lemmaCandidates("glass"))
    assertEquals(listOf("gave up"), TextProcessor.lemmaCandidates("gave up"))
    // normalize trims and lowercases the text, drops punctuation other than the apostrophe, and
    // collapses repeated spaces.
    assertEquals("don't stop", TextProcessor.normalize(" Don't,  STOP! "))
    assertEquals("۱۲ عبارت", TextProcessor.toEasternDigits(12) + " عبارت")
  }

  @Test
  fun diffKeepsSpacingAndMergesRuns() {
    // Spaces around a changed word stay inside the neighbouring Same runs, so joining the Same and
    // Removed parts rebuilds the old text exactly.
    assertEquals(
      listOf(Part(DiffKind.Same, "a "), Part(DiffKind.Removed, "b"), Part(DiffKind.Added, "c"), Part(DiffKind.Same, " d")),
      WordDiffer.diffWords("a b d", "a c d"),
    )
    assertEquals(listOf(Part(DiffKind.Added, "x y")), WordDiffer.diffWords("", "x y"))
    // 201 words on one side is past what diffWords will compare, so it returns null instead of a
    // diff.
    assertNull(WordDiffer.diffWords("w ".repeat(201), "w"))
  }
}
