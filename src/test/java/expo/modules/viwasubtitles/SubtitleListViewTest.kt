/*
 * Mounts the ViwaSubtitles view in an activity through ExpoHost and checks it from outside. It
 * renders the view to a bitmap and counts pixels of a colour, and it taps or drags and reads the
 * events the view sends. Props go through the host, and setActive picks the highlighted row from
 * JS, then lets 500 ms pass. A tap at the view's centre lands on whichever row sits in the middle,
 * so its event tells which row is active. The host and view are created lazily, on first use.
 */
package expo.modules.viwasubtitles

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Looper
import com.facebook.react.common.assets.ReactFontManager
import expo.modules.video.player.VideoPlayer
import host.ExpoHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import subtitles.Metrics

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SubtitleListViewTest {
  private val host by lazy { ExpoHost(RuntimeEnvironment.getApplication()) }
  private val view by lazy { host.mountView("ViwaSubtitles", Robolectric.buildActivity(Activity::class.java).setup().get()) }

  /** One-word cues w0..w29, 1 s each, 200 ms apart, from 500 ms; cue 5 has phrases and a meaning. */
  private val words = JSONArray((0 until 30).map {
    // Cue i spans 500 + 1200·i to 1500 + 1200·i ms, so cue 3 runs 4100–5100 and the gap before cue
    // 4 runs 5100–5300.
    JSONObject(mapOf("start" to 500 + it * 1200, "end" to 1500 + it * 1200, "text" to "w$it", "phrases" to (it == 5), "meaning" to (it == 5)))
  }).toString()

  private fun props(vararg values: Pair<String, Any?>) = host.setProps("ViwaSubtitles", view, mapOf(*values))

  /**
   * Passes the playback index and an optional manual index to the view, then advances the host
   * clock 500 ms before anything is checked.
   */
  private fun setActive(playback: Int, manual: Int = -1) {
    host.callView("ViwaSubtitles", "setActive", view, playback, manual)
    host.advance(500)
  }

  /**
   * Returns only the events sent during this gesture. Consecutive x, y pairs in xy trace the
   * gesture's path.
   */
  private fun touch(vararg xy: Float, cancel: Boolean = false): List<ExpoHost.Event> {
    val seen = host.events.size
    host.touch(view, *xy, cancel = cancel)
    return host.events.drop(seen)
  }

  private fun centreTap() = touch(view.width / 2f, view.height / 2f).single()

  private fun drawn(): Bitmap = host.render(view).let { BitmapFactory.decodeByteArray(it, 0, it.size) }

  /**
   * Reads every pixel as an ARGB int and counts those whose red, green and blue bytes pass the
   * test; alpha is ignored.
   */
  private fun count(bitmap: Bitmap, test: (r: Int, g: Int, b: Int) -> Boolean): Int {
    val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
    return pixels.count { test((it shr 16) and 0xFF, (it shr 8) and 0xFF, it and 0xFF) }
  }

  /** The group's gold border and fill. */
  private fun gold(bitmap: Bitmap) = count(bitmap) { r, _, b -> r - b > 40 }

  @Test
  fun propsDrawTheRowsAndTheActiveRowWithItsSelectedGroupJoined() {
    props(
      "cuesJson" to """[{"start": 0, "end": 900, "text": "Hi there"},
        {"start": 1000, "end": 2000, "text": "let me check", "tokens": [{"text": "let", "group": "g1"}, {"text": "me", "group": "g1"}, {"text": "check"}]},
        {"start": 2100, "end": 3000, "text": "See you"}]""",
      "selectedGroupId" to "g1",
    )
    setActive(1)
    val selected = drawn()
    // With group g1 selected, the active row must show a large white area and more than 100 gold
    // pixels. Clearing the selection must leave no gold.
    assertTrue(count(selected) { r, g, b -> r > 200 && g > 200 && b > 200 } > 100)
    assertTrue(gold(selected) > 100)

    props("selectedGroupId" to null)
    host.advance(100)
    assertEquals(0, gold(drawn()))
  }

  @Test
  fun lightAndScriptModesChangeTheColours() {
    props("cuesJson" to words)
    setActive(10)
    // navy counts dark bluish pixels, and card counts warm ones with red above blue and green
    // above blue. The default dark mode must draw neither.
    val navy = { bitmap: Bitmap -> count(bitmap) { r, _, b -> r < 60 && b - r >= 20 } }
    val card = { bitmap: Bitmap -> count(bitmap) { r, g, b -> r > 125 && r - b > 25 && g > b } }
    val dark = drawn()
    assertEquals(0, navy(dark))
    assertEquals(0, card(dark))

    props("configJson" to """{"dark": false}""")
    host.advance(100)
    assertTrue(navy(drawn()) > 20)

    props("configJson" to """{"script": true}""")
    host.advance(100)
    assertTrue(card(drawn()) > 50)
  }

  @Test
  fun badJsonLeavesAnEmptyListAndTheDefaultConfig() {
    props("cuesJson" to words, "configJson" to """{"dark": false}""")
    props("cuesJson" to "not json", "configJson" to "{bad")
    // After unparseable cues and config, every pixel must be one flat grey, so no rows are drawn.
    assertEquals(view.width * view.height, count(drawn()) { r, g, b -> r == 0x70 && g == 0x70 && b == 0x70 })

    props("cuesJson" to words)
    setActive(10)
    // Once valid cues return, bright text shows again, so the light config set before the bad JSON
    // was not kept.
    assertTrue(count(drawn()) { r, g, b -> r > 230 && g > 230 && b > 230 } > 20)
  }

  @Test
  fun activeRowComesFromJsOrThePlayerAndIsScrolledTo() {
    props("cuesJson" to words)
    setActive(20)
    // A centre tap on the active row reports it as onWordTap with token 0, the row's only word.
    assertEquals("onWordTap" to mapOf("index" to 20, "token" to 0), centreTap().let { it.name to it.body })

    // 500 + 25·1200 + 100 = 30600 ms lies inside cue 25 (30500–31500). The player's position must
    // then replace the earlier JS index of 20.
    val player = VideoPlayer().apply { player.seekTo(500 + 25 * 1200 + 100L); player.play() }
    props("player" to player)
    host.advance(500)
    assertEquals(mapOf("index" to 25, "token" to 0), centreTap().body)

    // A manual index wins over the player.
    setActive(0, 7)
    assertEquals(mapOf("index" to 7, "token" to 0), centreTap().body)
  }

  @Test
  fun playerPositionPicksItsCueOrTheOneBeforeAGap() {
    val player = VideoPlayer()
    props("cuesJson" to words, "player" to player)
    // Seeks the player, lets 300 ms pass, and returns the index from a centre onWordTap. It
    // returns null when the tap produced some other event.
    fun activeAt(ms: Long): Any? {
      player.player.seekTo(ms)
      host.advance(300)
      return centreTap().takeIf { it.name == "onWordTap" }?.body?.get("index")
    }
    // 100 ms is before cue 0 starts, so no row is active.
    assertNull(activeAt(100))
    // 4600 ms lies inside cue 3.
    assertEquals(3, activeAt(500 + 3 * 1200 + 500L))
    // 5200 ms falls in the gap after cue 3, which must stay active.
    assertEquals(3, activeAt(500 + 3 * 1200 + 1100L))
    // 40000 ms is past cue 29's end at 36300, so no row is active.
    assertNull(activeAt(40_000))
  }

  @Test
  fun scrollToOffsetMovesTheListWhenNoRowIsActive() {
    props("cuesJson" to words)
    // With no active row, a centre tap asks to seek instead. Offset 0 puts row 0 at the centre,
    // and offset 600 moves the centre past row 5.
    host.callView("ViwaSubtitles", "scrollToOffset", view, 0.0, false)
    assertEquals("onSeekRow" to mapOf("index" to 0), centreTap().let { it.name to it.body })
    host.callView("ViwaSubtitles", "scrollToOffset", view, 600.0, false)
    assertTrue(centreTap().body!!["index"] as Int > 5)
  }

  @Test
  fun tapsAndDragsBecomeEvents() {
    val config = """{"repeat": true, "hintCue": 5}"""
    props("cuesJson" to words, "configJson" to config)
    setActive(5)
    // Where the view puts the active row's parts, from its own metrics: the row is centred.
    val d = view.resources.displayMetrics.density
    val face = ReactFontManager.getInstance().getTypeface("Inter_600SemiBold", Typeface.NORMAL, view.context.assets)
    val m = Metrics(d, view.resources.configuration.fontScale, SubtitleStyle.parse(config), face, face, face)
    // Row height is a pad above and below, one text line, and the repeat strip. The word line's
    // centre is one pad plus half a line from the top, and the pills are centred half a line above
    // the row's bottom.
    val rowHeight = 2 * m.rowPad + m.lineHeight + m.repeatHeight
    val top = (view.height - rowHeight) / 2f
    val wordY = top + m.rowPad + m.lineHeight / 2f
    val pillY = top + rowHeight - m.lineHeight / 2f
    // A chip is its text plus 16 dp. The line adds 4 dp and 33 dp of fixed space plus the
    // "Phrases" label, and the whole line is centred; from this follow the word's centre and a
    // point 20 dp inside the line's right end.
    val wordWidth = m.textPaint.measureText("w5") + 16 * d
    val lineWidth = wordWidth + 4 * d + 33 * d + m.labelPaint.measureText("Phrases")
    val wordX = (view.width - lineWidth) / 2f + wordWidth / 2f
    val badgeX = (view.width + lineWidth) / 2f - 20 * d
    fun names(events: List<ExpoHost.Event>) = events.map { it.name to it.body }

    // The hint row rect is reported in dp: the full view width, plus the centred row's top and
    // height divided by density.
    assertEquals(listOf("onHintRowRect" to mapOf("x" to 0f, "y" to top / d, "width" to view.width / d, "height" to rowHeight / d)),
      names(host.events.filter { it.name == "onHintRowRect" }.takeLast(1)))
    assertEquals(listOf("onWordTap" to mapOf("index" to 5, "token" to 0)), names(touch(wordX, wordY)))
    assertEquals(listOf("onPhrasesPress" to mapOf("index" to 5)), names(touch(badgeX, wordY)))
    // The meaning and repeat pills sit 15.5 dp and 52.5 dp in from the right inset, on the pill
    // strip.
    assertEquals(listOf("onLineMeaningPress" to mapOf("index" to 5)), names(touch(view.width - m.edgeInset - 15.5f * d, pillY)))
    assertEquals(listOf("onRepeatPress" to mapOf("index" to 5)), names(touch(view.width - m.edgeInset - 52.5f * d, pillY)))
    // A tap 10 dp above the active row lands on row 4 and asks to seek to it.
    assertEquals(listOf("onSeekRow" to mapOf("index" to 4)), names(touch(view.width / 2f, top - 10 * d)))

    // A horizontal drag over the word must give a pan start and a pan end covering token 0 only,
    // with commit true. A cancelled drag must end with commit false.
    assertEquals(listOf("onPanStart" to mapOf("index" to 5, "hit" to 0), "onPanEnd" to mapOf("index" to 5, "start" to 0, "end" to 0, "commit" to true)),
      names(touch(wordX, wordY, wordX + 20 * d, wordY, wordX + 40 * d, wordY)))
    assertEquals(false, touch(wordX, wordY, wordX + 20 * d, wordY, cancel = true).last().body!!["commit"])

    // A vertical drag near the bottom scrolls the list. onHintRowRect events are left out because
    // only the drag events are checked.
    val drag = touch(view.width / 2f, view.height - 20f, view.width / 2f, view.height - 40f, view.width / 2f, view.height - 60f)
    assertEquals(listOf("onListDragStart", "onListDragEnd"), drag.map { it.name }.filter { it != "onHintRowRect" })
    val seen = host.events.size
    // After 2 s the fling must have settled and sent exactly one momentum-end event.
    host.advance(2000)
    assertEquals(listOf("onListMomentumEnd"), host.events.drop(seen).map { it.name }.filter { it != "onHintRowRect" })
  }

  @Test
  fun addedWordsChangedBeforeTheCuesLandStillShowTheNewCues() {
    // Calls the view's setters directly, so the added words arrive in a separate commit after the
    // cues. Row 20 must still be reachable after the 300 ms pause, so that later commit did not
    // leave the view without its cues.
    val list = view as SubtitleListView
    list.setCuesJson(words)
    list.commitProps()
    list.setAddedJson("""["w3"]""")
    list.commitProps()
    Thread.sleep(300)
    setActive(20)
    assertEquals(mapOf("index" to 20, "token" to 0), centreTap().body)
  }

  @Test
  fun aHintRowSetWhileTheListIsIdleKeepsPulsing() {
    props("cuesJson" to words)
    setActive(5)
    props("configJson" to """{"hintCue": 5}""")
    // The hint is set after the list has settled on row 5, and 1 s more passes. One more frame
    // must still mark the view dirty.
    host.advance(1000)
    // Each frame redraws the pulsing row.
    shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay())
    assertTrue(view.isDirty)
  }
}
