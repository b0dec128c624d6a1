/*
 * Tests the subtitle rules without a view. CueParser turns cue JSON into tokens and matches added
 * words. RowLayout measures, creates and builds a row's chips at density and font scale 1, so all
 * sizes are plain pixels. The chips helper passes measure's result plus two row pads as the same
 * base to both create and build.
 */
package expo.modules.viwasubtitles

import android.graphics.Typeface
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import subtitles.CueParser
import subtitles.Metrics

@RunWith(RobolectricTestRunner::class)
class SubtitleRulesTest {
  @Test
  fun cuesReadTokensOrTheWordsOfTheirText() {
    val cues = CueParser.parseCues(
      """[{"start": 0, "end": 900, "text": "I think  so"},
          {"start": 1000, "end": 2000, "tokens": [{"text": "Let", "kind": 1, "group": "g"}, {"text": "go."}], "phrases": true}]"""
    )
    // The double space in the text yields no empty token.
    assertEquals(listOf("I", "think", "so"), cues[0].tokens.map { it.text })
    // A cue given only tokens gets its text by joining them with single spaces.
    assertEquals("Let go.", cues[1].text)
    // A missing kind defaults to 0 and a missing group to null.
    assertEquals(listOf(1 to "g", 0 to null), cues[1].tokens.map { it.kind to it.groupId })
    assertTrue(cues[1].hasPhrases)
    // hasMeaning is false when the field is absent.
    assertFalse(cues[1].hasMeaning)
    // Empty input, an object instead of an array, and a cue with neither text nor tokens must all
    // throw.
    for (bad in listOf("", "{}", """[{"start": 0, "end": 1}]""")) {
      assertTrue(runCatching { CueParser.parseCues(bad) }.isFailure)
    }
  }

  @Test
  fun addedWordsMatchTokensIgnoringCaseAndPunctuation() {
    val cues = CueParser.parseCues("""[{"start": 0, "end": 1, "text": "Go, go now"}, {"start": 2, "end": 3, "text": "stay"}]""")
    // "GO" matches both "Go," and "go" in cue 0, ignoring case and the comma, while "later"
    // matches nothing. Cue 1 has no match and so gets no key.
    val added = CueParser.parseAdded("""["GO", "later"]""", cues)
    assertEquals(setOf(0), added.keys)
    assertArrayEquals(intArrayOf(0, 1), added[0])
  }

  private fun metrics(config: String) =
    Metrics(1f, 1f, SubtitleStyle.parse(config), Typeface.DEFAULT, Typeface.DEFAULT, Typeface.DEFAULT)

  private fun chips(text: String, width: Int, config: String = "", added: IntArray? = null, group: String? = null): RowLayout {
    val cue = CueParser.parseCues(text)[0]
    val m = metrics(config)
    val base = RowLayout.measure(cue, width, m, added) + 2 * m.rowPad
    return RowLayout.create(cue, width, m, base).apply { build(cue, width, m, added, group, base) }
  }

  @Test
  fun chipsWrapWithinTheWidthAndCentreEachLine() {
    val cue = """[{"start": 0, "end": 1, "text": "one two three four five six seven eight", "phrases": true}]"""
    // At width 200 the chips must stay 16 px inside each edge and keep token order.
    val narrow = chips(cue, 200)
    val chips = narrow.chips!!
    assertTrue(narrow.lineCount > 1)
    assertTrue(chips.all { it.rect.left >= 16f && it.rect.right <= 184f })
    assertEquals(chips.indices.toList(), chips.map { it.tokenIndex })
    // Each line's chips sit left to right, and the line is centred.
    for (line in 0 until narrow.lineCount) {
      val row = chips.filter { it.line == line }
      assertTrue(row.zipWithNext().all { (a, b) -> a.rect.right < b.rect.left })
      // The midpoint of each full line must be the width's centre, 100; the last line is not
      // checked.
      if (line < narrow.lineCount - 1) assertEquals(100f, (row.first().rect.left + row.last().rect.right) / 2f, 0.5f)
    }
    // The phrase badge comes after the last word.
    val badge = narrow.phraseBadge!!.rect
    // The badge must be to the right of the last chip on the same line, or on a lower line.
    assertTrue(badge.top > chips.last().rect.top - 1f && badge.left > chips.last().rect.right || badge.top > chips.last().rect.bottom)
    // At width 2000 all eight words fit on one line.
    assertEquals(1, chips(cue, 2000).lineCount)
  }

  @Test
  fun selectedGroupJoinsIntoOnePillAndAddedWordsAreMarked() {
    val cue = """[{"start": 0, "end": 1, "tokens": [{"text": "take"}, {"text": "it", "group": "g"}, {"text": "easy", "group": "g"}, {"text": "now", "group": "h"}]}]"""
    val joined = chips(cue, 1000, group = "g", added = intArrayOf(0)).chips!!
    val (take, it, easy, now) = joined.toList()
    // Only "it" and "easy" are in the selected group g, so they touch with no gap. The outer ends
    // carry the open and round flags, the joined edges carry neither, and both chips take the
    // group border colour.
    assertEquals(it.rect.right, easy.rect.left, 0.01f)
    assertTrue(it.look.openLeft && it.look.roundLeft && !it.look.openRight && !it.look.roundRight)
    assertTrue(!easy.look.openLeft && !easy.look.roundLeft && easy.look.openRight && easy.look.roundRight)
    assertEquals(0xFFC9A962.toInt(), it.look.borderColor)
    // "now" is in another group, so it keeps both ends open and has a different border.
    assertTrue(now.look.openLeft && now.look.openRight && now.look.borderColor != it.look.borderColor)
    // Token 0 is in the added set, so it alone shows the icon.
    assertTrue(take.look.hasIcon && !it.look.hasIcon)
    // Without the Leitner marks or a selection, nothing is marked or joined.
    val plain = chips(cue, 1000, config = """{"leitner": false}""", added = intArrayOf(0)).chips!!
    assertFalse(plain[0].look.hasIcon)
    // Without a selected group, "easy" is separated from "it" by a gap.
    assertTrue(plain[2].rect.left > plain[1].rect.right)
  }
}
