/*
 * Draws a scrollable list of subtitle rows into a single Canvas view and keeps one row active,
 * chosen from a video player, from JS or by a manual override, animating emphasis and
 * auto-scrolling toward it. Setters only stage JSON props; commitProps applies the changed ones,
 * and cue and added data are parsed on one background thread, with only the newest result applied
 * on the main thread, where it rebuilds row geometry and the active row. A Choreographer frame
 * pump polls the player once per vsync and advances the scroll animation, fling, follow-resume
 * timer and per-row emphasis; when nothing moves it drops to a 120 ms idle poll. Touches are
 * handled by hand: vertical drags scroll and fling, horizontal drags on the active row select a
 * token range, and taps seek, press controls or report a word. Row layouts and their chips are
 * cached per index, and rows' chips may be blitted from at most four cached bitmaps.
 */
package expo.modules.viwasubtitles

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.OverScroller
import com.facebook.react.common.assets.ReactFontManager
import com.facebook.react.uimanager.RootViewUtil
import com.facebook.react.uimanager.TouchTargetHelper
import com.facebook.react.uimanager.events.NativeGestureUtil
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import expo.modules.video.player.VideoPlayer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import subtitles.Chip
import subtitles.ChipLook
import subtitles.ColorUtils
import subtitles.Cue
import subtitles.CueParser
import subtitles.Metrics

/**
 * A virtualized subtitle list drawn as one Canvas view.
 *
 * Hit-testing and scrolling are manual (no per-row child views). Row layouts and
 * their chip rects are cached per index and reused while scrolling.
 */
@SuppressLint("ViewConstructor")
class SubtitleListView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  private val density = resources.displayMetrics.density
  /**
   * Converts dp to pixels with the display density; at density 3, dp(10f) is 30 px.
   */
  private fun dp(v: Float): Float = v * density

  // ---- Props ----------------------------------------------------------------
  private var configJson = ""; private var appliedConfigJson: String? = null
  /**
   * Each prop keeps the staged value and the value last applied, and commitProps acts only when
   * they differ. The applied values start null, so the first commit always applies the config,
   * even when it is still the empty string.
   */
  private var cuesJson = ""; private var appliedCuesJson: String? = null
  private var addedJson = ""; private var appliedAddedJson: String? = null
  private var selectedGroupId: String? = null; private var appliedSelectedGroup: String? = null
  /**
   * Only picks the colours of the repeat pill; -1 matches no row.
   */
  private var loopingIndex = -1

  // ---- Parsed state ---------------------------------------------------------
  private var config: SubtitleStyle = SubtitleStyle()
  /**
   * findActive binary-searches this array by startMs and endMs, so it relies on cues being in
   * ascending time order.
   */
  private var cues: Array<Cue> = emptyArray()
  /**
   * Keyed by row index; the entry for a row feeds RowLayout measuring and building for that row.
   */
  private var added: Map<Int, IntArray> = emptyMap()
  /**
   * Null until the first config commit runs rebuildMetrics; geometry, drawing and hit-testing all
   * return early while it is null.
   */
  private var metrics: Metrics? = null

  /**
   * Bumped once per parse request. A result is applied only if its token still equals this value,
   * so if requests 1, 2 and 3 queue up, only the result of 3 reaches applyData.
   */
  private var parseGeneration = 0
  /** A cue parse was asked for and its cues are not shown yet. */
  private var cuesPending = false
  /**
   * A single worker runs parses one at a time, in submission order. It ends after a second
   * without work, so a view that is gone keeps no thread.
   */
  private val parser = ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue()).apply { allowCoreThreadTimeOut(true) }
  /**
   * Parse results are posted back through this handler so that all view state is changed on the
   * main thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  // ---- Geometry (rebuilt on metrics / size / data change) --------------------
  private var rowHeights = FloatArray(0)
  /**
   * Row heights without the repeat-control tail; glyphs and badges are centred within this band.
   */
  private var rowBases = FloatArray(0)
  /**
   * Prefix sums of rowHeights with count + 1 entries: entry i is row i's top in content space, and
   * the last entry is the total content height. Heights 40 and 60 give 0, 40, 100. One entry
   * matches an empty list.
   */
  private var rowTops = FloatArray(1)
  /**
   * Empty space above the first row, sized so the first row can be scrolled to the centre.
   */
  private var padTop = 0f
  /**
   * Empty space below the last row, at least the configured bottom padding.
   */
  private var padBottom = 0f
  /**
   * Per-row layout cache; onDraw trims it once it holds more than 80 entries.
   */
  private val layouts = HashMap<Int, RowLayout>()

  // ---- Playback / active -----------------------------------------------------
  private var videoPlayer: VideoPlayer? = null
  /**
   * Row whose cue contains the player's position; used only while a player is set.
   */
  private var nativePlayback = -1
  /**
   * Row reported by JS; used when no player is set and there is no manual override.
   */
  private var jsPlayback = -1
  /**
   * Manual override from JS; any value of 0 or more wins over both playback sources.
   */
  private var manual = -1
  /**
   * effectiveActive is compared against this to detect changes; it is also the row that gets
   * controls, pan selection and tap handling.
   */
  private var shownActive = -1 // active row as currently shown

  // emphasis / nearness progress per row
  private var emphasis = FloatArray(0)
  /**
   * Per-row 0..1 progress toward being within one row of the active one; drives dimming and
   * shrinking.
   */
  private var nearness = FloatArray(0)
  /**
   * Zero means the pump is idle; scheduleFrame seeds it with the current time so the first frame
   * after idling does not see a huge dt.
   */
  private var lastFrameMs = 0L
  /**
   * Rows whose emphasis or nearness still move toward their targets; onFrame removes each one once
   * both have arrived.
   */
  private val animatingRows = HashSet<Int>()

  // ---- Scroll ----------------------------------------------------------------
  private var scrollY = 0f
  /**
   * True while the OverScroller drives scrollY after a fling.
   */
  private var flinging = false
  /**
   * Uptime at which auto-follow resumes after the user scrolled; 0 means no resume is pending, and
   * any positive value pauses follow.
   */
  private var resumeAtMs = 0L
  /**
   * Time-based scroll animation state; onFrame moves scrollY from scrollAnimFrom to scrollAnimTo
   * over 320 ms.
   */
  private var scrollAnimating = false
  private var scrollAnimFrom = 0f
  private var scrollAnimTo = 0f
  private var scrollAnimStart = 0L
  /**
   * Cubic Bézier easing for the scroll animation, fast at first and slowing toward the target.
   */
  private val scrollInterpolator = PathInterpolator(0.25f, 0.1f, 0.25f, 1f)
  /**
   * Last row the list followed; -1 makes the next follow jump rather than animate, since the
   * distance is then treated as infinite.
   */
  private var lastFollowIndex = -1
  private val scroller = OverScroller(context)
  /**
   * Obtained on the first event of a gesture and recycled on up, cancel or a rejected down.
   */
  private var velocityTracker: VelocityTracker? = null

  // ---- Touch -------------------------------------------------------------------
  private var mode = 0 // 0 idle, 1 scroll, 2 pan
  /**
   * Down point for slop tests; lastTouchY gives the per-move delta while scrolling.
   */
  private var downX = 0f; private var downY = 0f; private var lastTouchY = 0f
  /**
   * downRow is the row under the down point; only the active row can start a pan.
   */
  private var tapCandidate = false; private var downRow = -1
  /**
   * Set when the down stopped a fling, so the following up only ends the momentum instead of
   * tapping.
   */
  private var stoppedFlingOnDown = false
  private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
  private val minFling = ViewConfiguration.get(context).scaledMinimumFlingVelocity
  private val maxFling = ViewConfiguration.get(context).scaledMaximumFlingVelocity

  // ---- Pan selection ---------------------------------------------------------
  private var panRow = -1; private var panStart = -1; private var panEnd = -1
  /**
   * Set once a pan moves more than 8 dp from its down point; a pan without it never commits.
   */
  private var panMeaningful = false

  // ---- Frame pump --------------------------------------------------------------
  private var frameScheduled = false
  /**
   * The flag is cleared before onFrame runs so that onFrame can schedule the next frame.
   */
  private val frameCallback = Choreographer.FrameCallback { frameScheduled = false; onFrame() }

  // ---- Event callbacks -------------------------------------------------------
  private val onSeekRow by EventDispatcher()
  private val onWordTap by EventDispatcher()
  private val onPanStart by EventDispatcher()
  private val onPanEnd by EventDispatcher()
  private val onPhrasesPress by EventDispatcher()
  private val onLineMeaningPress by EventDispatcher()
  private val onRepeatPress by EventDispatcher()
  private val onListDragStart by EventDispatcher()
  private val onListDragEnd by EventDispatcher()
  private val onListMomentumEnd by EventDispatcher()
  private val onHintRowRect by EventDispatcher()

  // ---- Reused paint objects --------------------------------------------------
  private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
  /**
   * Shared fill, stroke and scratch objects reused by every draw call to avoid allocating per
   * frame; each drawer sets colour and width before use.
   */
  private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
  private val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val path = Path()
  private val rectF = RectF()
  private val rectStroke = RectF()
  /**
   * Corner radii for Path.addRoundRect as x/y pairs: top-left, top-right, bottom-right,
   * bottom-left.
   */
  private val radii = FloatArray(8)

  // cached bitmaps of rows' chips
  private val wordBitmaps = HashMap<Int, Bitmap>()
  /**
   * The bitmaps are recycled, so no caller may keep or draw one after this runs.
   */
  private fun releaseWordBitmaps() {
    wordBitmaps.values.forEach { it.recycle() }
    wordBitmaps.clear()
  }

  /**
   * ExpoView is a ViewGroup, which skips onDraw unless this flag is cleared.
   */
  init { setWillNotDraw(false) }

  // ===================================================================
  // Props commit
  // ===================================================================
  fun commitProps() {
    // Config is applied before cues so that metrics exist when parse results later arrive.
    var configChanged = false
    if (configJson != appliedConfigJson) {
      appliedConfigJson = configJson
      // An unparsable config falls back to the default style rather than keeping the previous one.
      config = try { SubtitleStyle.parse(configJson) } catch (_: Exception) { SubtitleStyle() }
      configChanged = true
    }
    if (configChanged) {
      // rebuildMetrics also drops cached layouts and recomputes geometry, since sizes depend on
      // fonts and style.
      rebuildMetrics()
      if (!config.autoScroll) cancelScrollAnimation()
      // A hint row pulses on frames, which an idle pump would not run.
      scheduleFrame()
    }
    // A new selected group changes chip looks, so chips and cached bitmaps are discarded while
    // text layouts are kept.
    if (selectedGroupId != appliedSelectedGroup) {
      appliedSelectedGroup = selectedGroupId
      clearChips()
    }
    // A change to either JSON starts a parse; cues are reparsed only when the cue JSON changed,
    // otherwise the current cues are reused to parse the added data.
    if (cuesJson != appliedCuesJson || addedJson != appliedAddedJson) {
      val parseCues = cuesJson != appliedCuesJson
      appliedCuesJson = cuesJson
      appliedAddedJson = addedJson
      parseInBackground(parseCues, cuesJson, addedJson)
    }
    invalidate()
  }

  fun setConfigJson(value: String) { configJson = value }
  fun setCuesJson(value: String) { cuesJson = value }
  fun setAddedJson(value: String) { addedJson = value }
  /**
   * An empty string and null both mean no selected group.
   */
  fun setSelectedGroupId(value: String?) { selectedGroupId = if (!value.isNullOrEmpty()) value else null }

  fun setLoopingIndex(value: Int) {
    // A repeated value skips the redraw.
    if (loopingIndex == value) return
    loopingIndex = value
    invalidate()
  }

  // ===================================================================
  // Background parse (off-main, latest-wins generation token)
  // ===================================================================
  private fun parseInBackground(cuesChanged: Boolean, cuesJ: String, addedJ: String) {
    val gen = ++parseGeneration
    // A parse that replaces one whose cues were never shown parses the cues too.
    val parseCues = cuesChanged || cuesPending
    // Stays true until a result for the newest generation is applied, so a later added-only
    // request still carries the cue reparse.
    cuesPending = parseCues
    // Captured on the main thread at request time, so an added-only parse pairs the new added data
    // with the cues current at that moment.
    val existingCues = cues
    parser.execute {
      val newCues = if (parseCues) {
        // Parse failures give an empty list or map instead of leaving the worker with an
        // exception.
        try { CueParser.parseCues(cuesJ) } catch (_: Exception) { emptyArray<Cue>() }
      } else existingCues
      val newAdded = try { CueParser.parseAdded(addedJ, newCues) } catch (_: Exception) { emptyMap<Int, IntArray>() }
      mainHandler.post {
        // Stale generations are dropped here, on the main thread, where parseGeneration is
        // written.
        if (gen == parseGeneration) { cuesPending = false; applyData(newCues, newAdded, parseCues) }
      }
    }
  }

  private fun applyData(newCues: Array<Cue>, newAdded: Map<Int, IntArray>, replaceCues: Boolean) {
    added = newAdded
    if (replaceCues) {
      // A list with the same cue count counts as the same list: follow index and scroll position
      // are kept. Going from 120 to 95 cues resets scroll to 0 and jumps to the active row.
      val preserveIndex = newCues.size == cues.size
      cues = newCues
      resetLayouts()
      computeRowGeometry(keepActiveCentred = false) // rebuild first so followActive has geometry
      val n = newCues.size
      // Emphasis arrays are resized to the new count; animatingRows is cleared because its indices
      // refer to the old list.
      emphasis = FloatArray(n); nearness = FloatArray(n); animatingRows.clear()
      // Refresh the player's position before picking the active row.
      pollPlayer()
      // Forces onActiveInputsChanged to treat the active row as new even when its index did not
      // change.
      shownActive = -1
      if (!preserveIndex) lastFollowIndex = -1
      // animate = false sets emphasis and nearness straight to their targets.
      onActiveInputsChanged(animate = false)
      if (!preserveIndex) { scrollY = 0f; snapToActive(false) }
      // Keeps scrollY inside the new content range when the content height changed.
      clampScroll()
    } else {
      // Added data changes row measurements, so layouts and geometry are rebuilt, but the active
      // row and scroll position are left as they are.
      resetLayouts()
      computeRowGeometry()
      invalidate()
      return
    }
    invalidate(); scheduleFrame()
  }

  private fun resetLayouts() { layouts.clear(); releaseWordBitmaps() }

  // ===================================================================
  // Geometry
  // ===================================================================
  private fun computeRowGeometry(keepActiveCentred: Boolean = true) {
    // Rebuilds heights, bases and prefix tops for every cue, then the top and bottom padding, and
    // optionally re-centres the active row.
    val m = metrics
    val count = cues.size
    // Without metrics or width the arrays still get the right sizes, all zero, so index checks
    // against them stay consistent.
    if (m == null || width <= 0) {
      rowHeights = FloatArray(count); rowBases = FloatArray(count); rowTops = FloatArray(count + 1)
      return
    }
    val heights = FloatArray(count)
    val bases = FloatArray(count)
    val tops = FloatArray(count + 1)
    for (i in 0 until count) {
      // Base height is the measured text block plus row padding above and below.
      val base = RowLayout.measure(cues[i], width, m, added[i]) + m.rowPad * 2
      bases[i] = base
      // The repeat tail is added to every row when the control is enabled, not only to the active
      // one.
      heights[i] = base + if (config.repeatControlEnabled) m.repeatHeight else 0f
      tops[i + 1] = tops[i] + heights[i]
    }
    rowHeights = heights; rowBases = bases; rowTops = tops
    val first = if (count > 0) heights[0] else 0f
    val last = if (count > 0) heights[count - 1] else 0f
    // With a view 800 px tall and a first row of 100 px, padTop is 350, so offset 0 shows the
    // first row centred.
    padTop = max(0f, (height - first) / 2f)      // lets the first row sit centred
    padBottom = max(dp(config.contentBottomPadding), (height - last) / 2f) // lets the last row sit centred
    clampScroll()
    // Re-centres unless the user is scrolling, flinging or waiting for resume, but always when no
    // follow has happened yet.
    if (keepActiveCentred && (!followPaused() || lastFollowIndex < 0)) snapToActive(false)
  }

  private fun rowBaseOf(i: Int) = if (i in rowBases.indices) rowBases[i] else 0f
  private fun rowHeightOf(i: Int) = if (i in rowHeights.indices) rowHeights[i] else 0f
  /**
   * Converts a row's content-space top to view y; out-of-range indices read as content top 0.
   */
  private fun rowTop(i: Int) = padTop + (if (i in rowTops.indices) rowTops[i] else 0f) - scrollY

  private fun maxScroll(): Float {
    // While rowTops does not match the cue count the range is collapsed to 0.
    if (rowTops.size != cues.size + 1) return 0f
    // For padTop 350, content 2000, padBottom 350 and height 800 the maximum is 1900.
    return max(0f, padTop + rowTops[cues.size] + padBottom - height)
  }

  private fun offsetFor(index: Int): Float {
    if (index !in cues.indices || rowTops.size != cues.size + 1) return 0f
    // Offset that puts the row's centre at the view's centre, clamped to the scroll range; a row
    // with top 500 and height 100 in an 800 px view with padTop 350 gives 350 + 500 + 50 - 400 =
    // 500.
    return (padTop + rowTops[index] + rowHeights[index] / 2f - height / 2f).coerceIn(0f, maxScroll())
  }

  private fun clampScroll() { scrollY = scrollY.coerceIn(0f, maxScroll()) }

  /** Binary-search the row whose vertical band contains layout-y `ly`; -1 if none. */
  private fun rowAt(ly: Float): Int {
    val n = cues.size
    if (n == 0 || rowTops.size != n + 1) return -1
    // View y is converted to content y by adding scroll and removing the top padding.
    val y = ly + scrollY - padTop
    if (y < 0f || y >= rowTops[n]) return -1
    var lo = 0; var hi = n - 1
    // Upper-middle search for the last row whose top is at or above y; with tops 0, 40, 100 and y
    // = 50 it ends at row 1.
    while (lo < hi) { val mid = (lo + hi + 1) ushr 1; if (rowTops[mid] <= y) lo = mid else hi = mid - 1 }
    return lo
  }

  // ===================================================================
  // Active row / playback
  // ===================================================================
  private fun effectiveActive(): Int {
    // Precedence is manual override, then the player's row when a player is set, then the JS row.
    var a = if (manual >= 0) manual else if (videoPlayer != null) nativePlayback else jsPlayback
    // A source still pointing past the end of a shorter list yields no active row.
    if (a >= cues.size) a = -1
    return a
  }

  /** Re-evaluates the active row; animates emphasis and follows it when it changes. */
  private fun onActiveInputsChanged(animate: Boolean = true) {
    val a = effectiveActive()
    if (a == shownActive) return
    val prev = shownActive
    shownActive = a
    // Only the old and new rows and their neighbours are animated, since nearness reaches one row
    // either side.
    if (animate && emphasis.isNotEmpty()) {
      for (i in (prev - 1)..(prev + 1)) if (i in emphasis.indices) animatingRows.add(i)
      for (i in (a - 1)..(a + 1)) if (i in emphasis.indices) animatingRows.add(i)
    } else {
      // Without animation every row is set to its final state at once.
      for (i in emphasis.indices) {
        emphasis[i] = if (i == a) 1f else 0f
        nearness[i] = if (a >= 0 && abs(i - a) <= 1) 1f else 0f
      }
      animatingRows.clear()
    }
    // Reason 0 is plain auto-follow, which followActive skips while follow is paused.
    if (a >= 0) followActive(0)
    // warm the next row's bitmap so it's ready when it becomes active
    if (a >= 0) post { prepareWordsBitmap(a + 1) }
    invalidate(); scheduleFrame()
  }

  // Builds one row's bitmap into the cache (main thread).
  private fun prepareWordsBitmap(index: Int) {
    // The hint row is skipped because it is always drawn live so it can pulse.
    val m = metrics ?: return
    if (index !in cues.indices || index == config.hintRowIndex || wordBitmaps.containsKey(index)) return
    val lay = layoutFor(index, m) ?: return
    lay.build(cues[index], width, m, added[index], selectedGroupId, rowBaseOf(index))
    wordsBitmap(index, m, lay)
  }

  /**
   * Reason 0 is auto-follow on an active-row change; reason 1 is the resume after a user scroll,
   * which always animates and ignores the pause check.
   */
  private fun followActive(reason: Int) {
    if (shownActive < 0 || height == 0 || metrics == null) return
    if (reason == 0 && followPaused()) return
    val active = shownActive
    val distance = if (lastFollowIndex < 0) Int.MAX_VALUE else abs(active - lastFollowIndex)
    lastFollowIndex = active
    val target = offsetFor(active)
    val playing = videoPlayer == null || playerPlaying
    // While playing, a move of 1 to 5 rows animates; a larger move, a paused player or a first
    // follow jumps. From row 10 to 12 while playing animates, from 10 to 40 jumps.
    if (reason == 1 || (playing && distance in 1..5)) animateScrollTo(target) else jumpTo(target)
  }

  /**
   * Unlike followActive this ignores the pause state and the distance rule.
   */
  private fun snapToActive(animated: Boolean) {
    if (shownActive < 0 || height == 0) return
    lastFollowIndex = shownActive
    val target = offsetFor(shownActive)
    if (animated) animateScrollTo(target) else jumpTo(target)
  }

  /**
   * Ignored during a touch gesture. With no active row the JS offset is applied in dp; otherwise
   * the active row is centred.
   */
  fun snapFromJs(offsetDp: Double, animated: Boolean) {
    if (mode != 0 || height == 0) return
    val active = shownActive
    if (active < 0) { jumpTo(dp(offsetDp.toFloat())); return }
    val target = offsetFor(active)
    // Does nothing when already at the target or already animating toward it, within 1 px.
    if ((scrollAnimating && abs(scrollAnimTo - target) < 1f) || abs(scrollY - target) < 1f) return
    if (flinging) return
    // Clears a pending resume so the resumed follow does not start a second scroll.
    resumeAtMs = 0; lastFollowIndex = shownActive
    if (animated) animateScrollTo(target) else jumpTo(target)
  }

  /**
   * Cached from the last successful poll; followActive reads it to choose between animating and
   * jumping.
   */
  private var playerPlaying = false

  /**
   * Reads playing state and position from the underlying player once, updates nativePlayback and
   * returns whether it is playing. Any exception counts as not playing and leaves nativePlayback
   * unchanged.
   */
  private fun pollPlayer(): Boolean {
    val p = videoPlayer ?: return false
    return try {
      val exo = p.player
      playerPlaying = exo.isPlaying
      val a = findActive(exo.currentPosition)
      // Calls onActiveInputsChanged only on a change, so a steady position costs nothing per
      // frame.
      if (a != nativePlayback) { nativePlayback = a; onActiveInputsChanged() }
      playerPlaying
    } catch (_: Exception) {
      playerPlaying = false; false
    }
  }

  fun setPlayer(player: VideoPlayer?) {
    if (videoPlayer === player) return
    // The poll refreshes nativePlayback before the active row is re-evaluated for the new source.
    videoPlayer = player; pollPlayer(); onActiveInputsChanged(); scheduleFrame()
  }

  /**
   * Returns the cue containing ms, inclusive at both ends; inside a gap it returns the preceding
   * cue; before the first start or after the last end it returns -1. With cues 0–1000 and
   * 2000–3000, 1500 ends with hi = 0 and gives row 0, and 3500 gives -1.
   */
  private fun findActive(ms: Long): Int {
    val rows = cues
    if (rows.isEmpty() || ms < rows[0].startMs) return -1
    var lo = 0; var hi = rows.size - 1
    while (lo <= hi) {
      val mid = (lo + hi) ushr 1
      val c = rows[mid]
      when {
        ms < c.startMs -> hi = mid - 1
        ms <= c.endMs -> return mid
        else -> lo = mid + 1
      }
    }
    // After the search, hi is the last cue that starts at or before ms.
    val candidate = max(0, hi)
    // Past the last cue's end there is no active row.
    if (candidate >= rows.size - 1 && ms > rows[rows.size - 1].endMs) return -1
    return candidate
  }

  /**
   * Both values are stored before the single re-evaluation, so one call changes the active row at
   * most once.
   */
  fun setActiveFromJs(playback: Int, manualIndex: Int) {
    jsPlayback = playback; manual = manualIndex; onActiveInputsChanged()
  }

  // ===================================================================
  // Frame pump: one callback per vsync while playing, animating, touching
  // or showing the hint; otherwise only a slow idle poll of the player.
  // ===================================================================
  private fun scheduleFrame() {
    // At most one callback is pending; a detached view schedules nothing, and onAttachedToWindow
    // restarts the pump.
    if (frameScheduled || !isAttachedToWindow) return
    frameScheduled = true
    if (lastFrameMs == 0L) lastFrameMs = SystemClock.uptimeMillis()
    Choreographer.getInstance().postFrameCallback(frameCallback)
  }

  private fun onFrame() {
    val now = SystemClock.uptimeMillis()
    // dt is capped at 64 ms, so after a stall one frame moves emphasis by at most 64 / 180 of the
    // way.
    val dt = (now - lastFrameMs).coerceIn(0L, 64L)
    lastFrameMs = now
    // Single poll per vsync refreshes both active row + isPlaying for this frame.
    val playing = pollPlayer()
    var redraw = false

    // time-based scroll animation (snapToActive / auto-follow)
    if (scrollAnimating) {
      // t is the fraction of the fixed 320 ms animation that has elapsed.
      val t = ((now - scrollAnimStart) / 320f).coerceIn(0f, 1f)
      scrollY = scrollAnimFrom + (scrollAnimTo - scrollAnimFrom) * scrollInterpolator.getInterpolation(t)
      if (t >= 1f) scrollAnimating = false
      redraw = true
    }
    if (flinging) {
      if (scroller.computeScrollOffset()) {
        // The scroller's position is clamped again, in case the content shrank during the fling.
        scrollY = scroller.currY.toFloat().coerceIn(0f, maxScroll())
        redraw = true
      }
      if (scroller.isFinished) {
        // The end of a fling reports momentum end and arms the delayed follow resume.
        flinging = false; onListMomentumEnd.invoke(emptyMap()); armResume()
      }
    }
    // The resume waits until no finger is down and no fling is running, then follows with reason
    // 1.
    if (resumeAtMs > 0 && now >= resumeAtMs && mode == 0 && !flinging) {
      resumeAtMs = 0; followActive(1)
    }

    // emphasis / nearness convergence — time-based: settles in ~180ms regardless
    // of refresh rate.
    if (animatingRows.isNotEmpty()) {
      // At 16 ms per frame the step is about 0.089, so a full 0-to-1 change takes about 11 frames.
      val rate = dt / 180f // fraction per millisecond
      val it = animatingRows.iterator()
      while (it.hasNext()) {
        val i = it.next()
        // Indices left from a shorter list are dropped instead of read.
        if (i !in emphasis.indices) { it.remove(); continue }
        val targetEmph = if (i == shownActive) 1f else 0f
        val targetNear = if (shownActive >= 0 && abs(i - shownActive) <= 1) 1f else 0f
        emphasis[i] = approach(emphasis[i], targetEmph, rate)
        nearness[i] = approach(nearness[i], targetNear, rate)
        // A row leaves the set only once both values hit their targets exactly; approach clamps so
        // they do.
        if (emphasis[i] == targetEmph && nearness[i] == targetNear) it.remove()
      }
      redraw = true
    }

    // A hint row inside the list keeps the pump running for its pulse.
    val hintShown = config.hintRowIndex in cues.indices
    if (hintShown || redraw) invalidate() // hint pulse needs per-frame redraws

    // Idle requires no playback, no scroll motion, no emphasis animation, no hint, no pending
    // resume and no touch gesture.
    val idle = !playing && !scrollAnimating && !flinging && animatingRows.isEmpty() && !hintShown &&
      resumeAtMs <= 0 && mode == 0
    if (!idle) {
      scheduleFrame()
    } else {
      // Idle: no vsync callbacks; keep polling the player on a slow timer so a
      // seek while idle still moves the active row.
      lastFrameMs = 0
      // Removing first keeps a single idle poll chain even if the pump goes idle repeatedly.
      if (videoPlayer != null) { removeCallbacks(idlePoll); postDelayed(idlePoll, 120) }
    }
  }

  /**
   * Linear step toward the target that never overshoots; from 0.95 toward 1 with rate 0.089 it
   * returns 1.
   */
  private fun approach(v: Float, target: Float, rate: Float) =
    if (v < target) minOf(target, v + rate) else maxOf(target, v - rate)

  private val idlePoll = Runnable { onIdlePoll() }
  /**
   * Goes back to the vsync pump when the player is playing or a frame is already pending;
   * otherwise the 120 ms chain continues.
   */
  private fun onIdlePoll() {
    if (!isAttachedToWindow || videoPlayer == null) return
    if (pollPlayer() || frameScheduled) scheduleFrame()
    else postDelayed(idlePoll, 120)
  }

  // ===================================================================
  // Scrolling helpers
  // ===================================================================
  private fun animateScrollTo(target: Float) {
    // The target is clamped first, so animations never leave the scroll range.
    val t = target.coerceIn(0f, maxScroll())
    // A distance under half a pixel cancels any running animation instead of starting one.
    if (abs(t - scrollY) < 0.5f) { cancelScrollAnimation(); return }
    scrollAnimFrom = scrollY; scrollAnimTo = t
    // The start time is read here, so onFrame measures the 320 ms from this call.
    scrollAnimStart = SystemClock.uptimeMillis(); scrollAnimating = true
    scheduleFrame()
  }

  private fun jumpTo(target: Float) {
    cancelScrollAnimation()
    // Stops any animation so onFrame does not move scrollY away from the jump target.
    scrollY = target.coerceIn(0f, maxScroll())
    invalidate()
  }

  private fun cancelScrollAnimation() { scrollAnimating = false }

  /**
   * Follow is paused when autoScroll is off, a finger is down, a fling runs or a resume is
   * pending.
   */
  private fun followPaused(): Boolean =
    !config.autoScroll || mode != 0 || flinging || resumeAtMs > 0

  private fun armResume() {
    // Auto-follow resumes 1500 ms after the user stops scrolling; the pump keeps running until
    // then.
    resumeAtMs = SystemClock.uptimeMillis() + 1500
    scheduleFrame()
  }

  // ===================================================================
  // Touch — manual scroll / pan / tap
  // ===================================================================
  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent): Boolean {
    // Every event goes to the tracker so fling velocity covers the whole drag.
    if (velocityTracker == null) velocityTracker = VelocityTracker.obtain()
    velocityTracker?.addMovement(event)
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        // Only capture touches whose React touch target is this view.
        if (!isReactTouchTarget(event)) { velocityTracker?.recycle(); velocityTracker = null; return false }
        downX = event.x; downY = event.y; lastTouchY = event.y
        // mode resets to idle and tapCandidate is set on every down; the row under the finger is
        // remembered for pan and tap.
        downRow = rowAt(event.y); mode = 0; tapCandidate = true
        stoppedFlingOnDown = flinging
        // Touching during a fling stops it at once.
        if (flinging) { scroller.forceFinished(true); flinging = false }
        return true
      }
      MotionEvent.ACTION_MOVE -> {
        val dx = event.x - downX; val dy = event.y - downY
        if (mode == 0) {
          when {
            // Checks run in order: a vertical move past touch slop that is at least as large as
            // the horizontal one scrolls first.
            config.scrollEnabled && abs(dy) > touchSlop && abs(dy) >= abs(dx) -> startScroll(event)
            // A pan needs more than 10 dp of mostly horizontal movement and must start on the
            // active row.
            abs(dx) > dp(10f) && abs(dx) > abs(dy) && downRow >= 0 && downRow == shownActive -> startPan(event)
            // Moving more than 18 dp in any direction without starting a gesture cancels the tap.
            abs(dx) > dp(18f) || abs(dy) > dp(18f) -> tapCandidate = false
          }
        }
        when (mode) {
          // Scrolls by the delta from the previous event; moving the finger up increases scrollY.
          1 -> { scrollY = (scrollY + (lastTouchY - event.y)).coerceIn(0f, maxScroll()); invalidate() }
          2 -> {
            if (abs(dx) > dp(8f) || abs(dy) > dp(8f)) panMeaningful = true
            // Pan tracking needs a start token; panEnd only changes when a chip is hit, so
            // near-misses keep the last one.
            if (panStart >= 0) {
              val hit = panHit(panRow, event.x, event.y)
              if (hit >= 0 && hit != panEnd) { panEnd = hit; invalidate() }
            }
          }
        }
        lastTouchY = event.y
        return true
      }
      MotionEvent.ACTION_UP -> {
        when (mode) {
          1 -> endScroll(event, true)
          2 -> endPan(event, true)
          else -> {
            // A tap that stopped a fling only stops scrolling and re-arms auto-follow.
            if (stoppedFlingOnDown) { onListMomentumEnd.invoke(emptyMap()); armResume() }
            else if (tapCandidate) handleTap(event.x, event.y)
          }
        }
        // mode returns to idle on up so followPaused can clear and the pump can go idle.
        mode = 0; velocityTracker?.recycle(); velocityTracker = null
        return true
      }
      MotionEvent.ACTION_CANCEL -> {
        // A cancel never flings and never commits a pan.
        when (mode) { 1 -> endScroll(event, false); 2 -> endPan(event, false) }
        mode = 0; velocityTracker?.recycle(); velocityTracker = null
        return true
      }
    }
    // Other actions are consumed as well, so the gesture stays with this view.
    return true
  }

  /**
   * Cancels any follow animation and pending resume so auto-follow does not fight the finger; mode
   * 1 keeps the pump from idling.
   */
  private fun startScroll(event: MotionEvent) {
    mode = 1; tapCandidate = false; claimGesture(event)
    cancelScrollAnimation(); resumeAtMs = 0
    onListDragStart.invoke(emptyMap()); scheduleFrame()
  }

  /**
   * The start token comes from the down point, not the current one, so the selection begins where
   * the finger landed.
   */
  private fun startPan(event: MotionEvent) {
    mode = 2; tapCandidate = false; claimGesture(event)
    panRow = downRow; panMeaningful = false
    panStart = panHit(panRow, downX, downY); panEnd = panStart
    onPanStart.invoke(mapOf("index" to panRow, "hit" to panStart))
    invalidate(); scheduleFrame()
  }

  /**
   * Stops ancestors from intercepting further moves and notifies React Native that a native
   * gesture began.
   */
  private fun claimGesture(event: MotionEvent) {
    parent?.requestDisallowInterceptTouchEvent(true)
    NativeGestureUtil.notifyNativeGestureStarted(this, event)
  }

  /**
   * Shared buffer for screen positions, used by the touch target check and the hint rect report.
   */
  private val windowLoc = IntArray(2)

  /** Is this touch's React touch target this view? */
  private fun isReactTouchTarget(event: MotionEvent): Boolean {
    val root = RootViewUtil.getRootView(this) as? ViewGroup ?: return true
    root.getLocationOnScreen(windowLoc) // screen position of the React root
    return try {
      val touched = TouchTargetHelper.findTargetTagForTouch(
        event.rawX - windowLoc[0],
        event.rawY - windowLoc[1],
        root
      )
      touched == id
    } catch (_: Exception) {
      true
    }
  }

  /**
   * Velocity is measured in pixels per second and capped at the system maximum fling speed.
   */
  private fun endScroll(event: MotionEvent, fling: Boolean) {
    NativeGestureUtil.notifyNativeGestureEnded(this, event)
    onListDragEnd.invoke(emptyMap())
    var vy = 0f
    if (fling && velocityTracker != null) {
      velocityTracker!!.computeCurrentVelocity(1000, maxFling.toFloat())
      vy = velocityTracker!!.yVelocity
    }
    if (abs(vy) > minFling) {
      // Velocity is negated because a downward finger motion means scrolling toward the top; the
      // fling is bounded to 0..maxScroll.
      scroller.fling(0, scrollY.toInt(), 0, (-vy).toInt(), 0, 0, 0, maxScroll().toInt())
      flinging = true; scheduleFrame()
    } else {
      // A slow release ends momentum at once and arms the delayed follow resume.
      onListMomentumEnd.invoke(emptyMap()); armResume()
    }
  }

  private fun endPan(event: MotionEvent, commit: Boolean) {
    NativeGestureUtil.notifyNativeGestureEnded(this, event)
    // Commits only on a real up after meaningful movement with both ends resolved.
    val meaningful = commit && panMeaningful && panStart >= 0 && panEnd >= 0
    onPanEnd.invoke(
      mapOf(
        "index" to panRow,
        "start" to min(panStart, panEnd),
        "end" to max(panStart, panEnd),
        "commit" to meaningful
      )
    )
    // Resetting pan state ends the selection highlight on the next draw.
    panRow = -1; panStart = -1; panEnd = -1
    invalidate()
  }

  /**
   * A tap on another row seeks to it. On the active row the checks run in order: repeat pill and
   * line-meaning pill with 12 dp of slop, the phrase badge with 8 dp, then the nearest word.
   */
  private fun handleTap(x: Float, y: Float) {
    val index = rowAt(y); if (index < 0) return
    if (index != shownActive) {
      onSeekRow.invoke(mapOf("index" to index)); return
    }
    // Control and chip rects are in row-local coordinates, so y is moved into the row's frame.
    val ly = y - rowTop(index)
    val ctrl = controlRects(index)
    val pad = dp(12f)
    ctrl.repeatRect?.let {
      if (x >= it.left - pad && x <= it.right + pad && ly >= it.top - pad && ly <= it.bottom + pad) {
        onRepeatPress.invoke(mapOf("index" to index)); return
      }
    }
    ctrl.lineMeaningRect?.let {
      if (x >= it.left - pad && x <= it.right + pad && ly >= it.top - pad && ly <= it.bottom + pad) {
        onLineMeaningPress.invoke(mapOf("index" to index)); return
      }
    }
    // Builds the row so its phrase badge exists before it is tested.
    chipsFor(index)
    val badge = metrics?.let { layoutFor(index, it) }?.phraseBadge
    badge?.let {
      val r = it.rect; val slop = dp(8f)
      if (x >= r.left - slop && x <= r.right + slop && ly >= r.top - slop && ly <= r.bottom + slop) {
        onPhrasesPress.invoke(mapOf("index" to index)); return
      }
    }
    // tapHit reports a token index, not a chip position; -1 reports nothing.
    val token = tapHit(index, x, y)
    if (token >= 0) onWordTap.invoke(mapOf("index" to index, "token" to token))
  }

  /** Tap hit: nearest chip whose rect, padded by 8dp / 10dp, contains the point. */
  private fun tapHit(index: Int, x: Float, y: Float): Int {
    val chips = chipsFor(index) ?: return -1
    // y is made row-local to match the chip rects.
    val ly = y - rowTop(index)
    var best = -1; var bestDist = Float.MAX_VALUE
    for (chip in chips) {
      val r = chip.rect
      // When padded rects overlap, the chip with the closest centre wins, compared by squared
      // distance.
      if (x >= r.left - dp(8f) && x <= r.right + dp(8f) && ly >= r.top - dp(10f) && ly <= r.bottom + dp(10f)) {
        val dx = x - r.centerX(); val dy = ly - r.centerY()
        val d = dx * dx + dy * dy
        if (d < bestDist) { bestDist = d; best = chip.tokenIndex }
      }
    }
    return best
  }

  /** Pan hit: a chip containing the point, else the nearest chip within 80dp. */
  private fun panHit(index: Int, x: Float, y: Float): Int {
    val chips = chipsFor(index) ?: return -1
    val ly = y - rowTop(index)
    var best = -1; var bestDist = Float.MAX_VALUE
    for (chip in chips) {
      val r = chip.rect
      // Direct containment returns at once with the first such chip in array order.
      if (x >= r.left && x <= r.right && ly >= r.top && ly <= r.bottom) return chip.tokenIndex
      val dx = x - r.centerX(); val dy = ly - r.centerY()
      val d = dx * dx + dy * dy
      if (d < bestDist) { bestDist = d; best = chip.tokenIndex }
    }
    // Squared distances are compared; at density 3, 80 dp is 240 px, so a chip is accepted within
    // 57,600 squared pixels.
    return if (bestDist <= dp(80f) * dp(80f)) best else -1
  }

  // ===================================================================
  // Hit-test chips: builds the row's chips if needed and returns them.
  // ===================================================================
  private fun chipsFor(index: Int): Array<Chip>? {
    // Returns null without metrics, for an index out of range or while the width is zero.
    val m = metrics ?: return null
    val lay = layoutFor(index, m) ?: return null
    // build runs on every call, with the current added data, selected group and base height.
    lay.build(cues[index], width, m, added[index], selectedGroupId, rowBaseOf(index))
    return lay.chips
  }

  private fun clearChips() {
    // Text layouts are kept; chips and badge are dropped so the next build makes them with the new
    // group, and bitmaps showing the old chips go too.
    for (lay in layouts.values) { lay.chips = null; lay.phraseBadge = null }
    releaseWordBitmaps()
  }

  // ===================================================================
  // Metrics / layout cache
  // ===================================================================
  private fun rebuildMetrics() {
    // Faces are loaded through React Native's font manager from the app's assets; metrics also
    // take the font scale and the style.
    val am = context.assets
    val fonts = ReactFontManager.getInstance()
    metrics = Metrics(
      density = density, fontScale = resources.configuration.fontScale, config = config,
      bold = loadFace(fonts, am, "Inter_700Bold", Typeface.BOLD),
      medium = loadFace(fonts, am, "Inter_500Medium", Typeface.NORMAL),
      semibold = loadFace(fonts, am, "Inter_600SemiBold", Typeface.BOLD)
    )
    // Every cached layout and height depends on metrics, so all are rebuilt.
    resetLayouts()
    computeRowGeometry()
  }

  private fun loadFace(fonts: ReactFontManager, am: AssetManager, name: String, styleFallback: Int): Typeface =
    try {
      // The face is always requested with the normal style; the style argument is used only for
      // the fallback.
      fonts.getTypeface(name, Typeface.NORMAL, am)
    } catch (e: Exception) {
      Typeface.create(Typeface.DEFAULT, styleFallback)
    }

  private fun layoutFor(index: Int, m: Metrics): RowLayout? {
    // Index and width are checked first, so layouts are never created for a zero-width view.
    if (index !in cues.indices || width <= 0) return null
    layouts[index]?.let { return it }
    // Layouts are created with the row's base height, so geometry must be computed before rows are
    // drawn.
    val lay = RowLayout.create(cues[index], width, m, rowBaseOf(index))
    layouts[index] = lay
    return lay
  }

  // ===================================================================
  // Drawing
  // ===================================================================
  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    if (w != oldw) resetLayouts() // wraps/rects depend on width; metrics do not
    // Height changes move the padding and centring even when width is unchanged.
    computeRowGeometry()
    invalidate()
  }

  /**
   * There are no child views, so layout has nothing to place.
   */
  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {}

  override fun onAttachedToWindow() { super.onAttachedToWindow(); scheduleFrame() }

  /**
   * Stops both the vsync pump and the idle poll and frees bitmaps; attaching again restarts the
   * pump.
   */
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    Choreographer.getInstance().removeFrameCallback(frameCallback)
    frameScheduled = false
    removeCallbacks(idlePoll)
    releaseWordBitmaps()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val m = metrics ?: return
    if (cues.isEmpty() || width <= 0 || rowTops.size != cues.size + 1) return

    // Draw only the rows that intersect the viewport.
    val topVisible = rowAt(0f)
    // When the top edge lies in the top padding, drawing starts at row 0; when it lies past the
    // content, it starts at the end and draws nothing.
    val startIndex = max(0, if (topVisible >= 0) topVisible else if (padTop - scrollY > 0) 0 else cues.size)
    var index = startIndex
    // Rows are drawn until one starts below the bottom edge.
    while (index < cues.size && rowTop(index) < height) {
      drawRow(canvas, index, m)
      index++
    }
    // Keep only cached layouts near the visible range.
    if (layouts.size > 80) layouts.keys.retainAll { it >= startIndex - 20 && it <= index + 20 }
    // Runs after every draw, so scrolling keeps the reported hint rect current.
    maybeReportHintRect(m)
  }

  private val visibleFrame = Rect()
  private var lastHintRect: FloatArray? = null

  // Reports the hint row's rect in dp, relative to the visible window frame,
  // whenever it changes.
  private fun maybeReportHintRect(m: Metrics) {
    // Position is reported relative to the window's visible frame, in dp.
    val g = config.hintRowIndex
    if (g < 0 || g >= cues.size) { lastHintRect = null; return }
    getLocationOnScreen(windowLoc)
    getWindowVisibleDisplayFrame(visibleFrame)
    val xDp = (windowLoc[0] - visibleFrame.left) / density
    val yDp = (windowLoc[1] - visibleFrame.top + rowTop(g)) / density
    val wDp = width / density
    val hDp = rowHeightOf(g) / density
    val last = lastHintRect
    // Changes under half a dp in every field are not reported, avoiding an event on each frame.
    if (last != null && abs(last[0] - xDp) < 0.5f && abs(last[1] - yDp) < 0.5f &&
      abs(last[2] - wDp) < 0.5f && abs(last[3] - hDp) < 0.5f) return
    lastHintRect = floatArrayOf(xDp, yDp, wDp, hDp)
    // Posting moves the event dispatch out of onDraw.
    post { onHintRowRect.invoke(mapOf("x" to xDp, "y" to yDp, "width" to wDp, "height" to hDp)) }
  }

  private fun drawRow(canvas: Canvas, index: Int, m: Metrics) {
    val cue = cues[index]
    val lay = layoutFor(index, m) ?: return
    val top = rowTop(index)
    val h = rowHeightOf(index)   // this variant's full row (incl. repeat tail)
    val base = rowBaseOf(index)  // glyphs + pills centre within this, not the row
    // Emphasis and nearness are eased here, so the stored values advance linearly while the visual
    // change speeds up and slows down.
    val activeStrength = easeInOutQuad(if (index in emphasis.indices) emphasis[index] else 0f)
    val nearStrength = easeInOutQuad(if (index in nearness.indices) nearness[index] else 0f)
    val distance = if (shownActive < 0) Int.MAX_VALUE else abs(index - shownActive)
    val hasPhrasePill = distance <= 6 // phrase badge only on rows near the active one
    val script = config.isScripted
    // Script colours are chosen by theme and used for the row background, dimmed text and
    // selection.
    val sc = if (config.isDark) Palette.scriptDark() else Palette.scriptLight()
    val fw = width.toFloat()

    canvas.save()
    canvas.translate(0f, top)
    val dimAlpha: Float
    if (!script) {
      // rows away from the active one are dimmed and slightly shrunk
      val floor = 0.27999997f * nearStrength + 0.3f
      dimAlpha = floor + (1f - floor) * activeStrength
      // Neighbours that are not active shrink by up to 2.2% around the row's centre; the active
      // row is not shrunk.
      val scale = 1f - 0.022f * nearStrength * (1f - activeStrength)
      if (scale != 1f) canvas.scale(scale, scale, fw / 2f, h / 2f)
    } else {
      dimAlpha = 1f
    }

    // In scripted mode the active row gets a rounded background card whose opacity follows
    // emphasis.
    if (script && activeStrength > 0f) {
      rectF.set(dp(6f), dp(3f), fw - dp(6f), h - dp(3f))
      fill.color = ColorUtils.withAlpha(sc.rowFill, activeStrength)
      canvas.drawRoundRect(rectF, dp(16f), dp(16f), fill)
      stroke.strokeWidth = m.strokeWidth
      stroke.color = ColorUtils.withAlpha(sc.rowStroke, activeStrength)
      // The stroke is inset by half its width so it stays inside the filled card.
      rectF.inset(m.strokeWidth / 2f, m.strokeWidth / 2f)
      canvas.drawRoundRect(rectF, dp(16f), dp(16f), stroke)
    }

    if (activeStrength < 1f) {
      val dimmed = if (script) ColorUtils.mix(sc.mixFrom, sc.mixTo, nearStrength)
      else if (config.isDark) Palette.textDark() else Palette.textLight()
      // Plain text fades out as chips fade in: with dimAlpha 1 and emphasis 0.25, text alpha is
      // 0.75 and chip alpha 0.25.
      val alpha = dimAlpha * (1f - activeStrength)
      m.dimPaint.color = ColorUtils.withAlpha(dimmed, alpha)
      canvas.save()
      canvas.translate(lay.offsetX, lay.offsetY)
      lay.textLayout.draw(canvas)
      canvas.restore()
      // The dimmed badge is drawn only within six rows of the active row.
      if (cue.hasPhrases && hasPhrasePill) drawPhraseBadge(canvas, m, alpha, sc, base)
    }

    if (activeStrength > 0f) {
      // The chip layer is built only for rows with some emphasis.
      lay.build(cue, width, m, added[index], selectedGroupId, base)
      // The hint row bypasses the bitmap cache so its pulse is drawn live.
      val image = if (index == config.hintRowIndex) null else wordsBitmap(index, m, lay)
      if (image != null) {
        // Combined alpha is rounded to the nearest step of 0..255.
        bitmapPaint.alpha = (dimAlpha * activeStrength * 255f + 0.5f).toInt().coerceIn(0, 255)
        canvas.drawBitmap(image, 0f, 0f, bitmapPaint)
      } else {
        // Live drawing is used for the hint row and whenever no bitmap could be made.
        drawChips(canvas, m, lay, index, dimAlpha * activeStrength)
      }
      // The selection highlight is drawn only during a pan and only on the panned row.
      if (mode == 2 && panRow == index && panStart >= 0 && panEnd >= 0) drawSelection(canvas, m, lay, sc)
      // Controls appear only on the active row, fading with its emphasis.
      if (index == shownActive) drawControls(canvas, m, index, activeStrength)
    }
    canvas.restore()
  }

  // ---- chips ------------------------------------------------------------------
  private fun drawChips(canvas: Canvas, m: Metrics, lay: RowLayout, index: Int, alpha: Float) {
    val chips = lay.chips ?: return
    // The pinned hint applies only when this row is the configured hint row.
    val hintToken = if (config.hintRowIndex == index) config.hintTokenIndex else -1
    // The pulse is read from the clock, so every call in the same frame gets nearly the same
    // phase.
    val pulse = if (hintToken >= 0) hintPulse() else 0f

    // phrase badge
    lay.phraseBadge?.let { b ->
      drawPill(
        canvas, b.rect, Palette.badgeFill(), Palette.phraseBorder(),
        alpha, m.strokeWidth
      )
      Icon.phrases.draw(canvas, iconPaint, b.iconX, b.iconY, dp(13f), ColorUtils.withAlpha(Palette.badgeIcon(), alpha))
      m.labelPaint.color = ColorUtils.withAlpha(
        if (config.isDark) Palette.labelDark() else Palette.labelLight(),
        alpha
      )
      canvas.drawText(config.phrasesLabel, b.textX, b.textY, m.labelPaint)
    }

    for (chip in chips) {
      val look = chip.look
      val r = chip.rect
      val pinnedHint = chip.tokenIndex == hintToken
      if (pinnedHint) {
        // pulsing hint
        canvas.save()
        // The hint chip grows by up to 6% around its centre at the peak of the pulse.
        val s = 1f + 0.06f * pulse
        canvas.scale(s, s, r.centerX(), r.centerY())
        // The fill and stroke keep a fixed RGB and vary only their opacity with the pulse.
        fill.color = ColorUtils.withAlpha(ColorUtils.argb(201, 169, 98, 0.18f + 0.28f * pulse), alpha)
        canvas.drawRoundRect(r, m.cornerRadius, m.cornerRadius, fill)
        stroke.strokeWidth = dp(2f)
        stroke.color = ColorUtils.withAlpha(ColorUtils.argb(201, 169, 98, 0.55f + 0.45f * pulse), alpha)
        rectF.set(r); rectF.inset(dp(1f), dp(1f))
        canvas.drawRoundRect(rectF, m.cornerRadius, m.cornerRadius, stroke)
      } else {
        // A fill colour of 0 means the chip has no background.
        if (look.fillColor != 0) {
          setRadii(look, m.cornerRadius)
          path.reset(); path.addRoundRect(r, radii, Path.Direction.CW)
          fill.color = ColorUtils.withAlpha(look.fillColor, alpha)
          canvas.drawPath(path, fill)
        }
        if (look.borderWidth > 0 && look.borderColor != 0) drawChipBorder(canvas, m, r, look, alpha)
      }
      // text with shadow
      m.textPaint.color = ColorUtils.withAlpha(if (pinnedHint) baseTokenColor(chip) else look.textColor, alpha)
      // The shadow colour is faded with the chip so it vanishes along with the text.
      m.textPaint.setShadowLayer(dp(4f), dp(1f), dp(1f), ColorUtils.withAlpha(config.shadowColor, alpha))
      canvas.drawText(chip.text, chip.textX, chip.textY, m.textPaint)
      // The shadow is cleared so later text drawn with this shared paint has none.
      m.textPaint.clearShadowLayer()
      if (look.hasIcon && !pinnedHint) {
        Icon.chipMark.draw(canvas, iconPaint, chip.iconX, chip.iconY, dp(12f), ColorUtils.withAlpha(look.iconColor, alpha))
      }
      // Matches the save made for the pulsing hint's scale.
      if (pinnedHint) canvas.restore()
    }
  }

  private fun baseTokenColor(chip: Chip): Int {
    val base = Palette.baseColor(config.colorTokens, config.isDark)
    val cue = cues.getOrNull(config.hintRowIndex) ?: return base
    val token = cue.tokens?.getOrNull(chip.tokenIndex) ?: return base
    // Kind 2 is treated as kind 0 when word highlights are off, and kind 0 uses the base colour.
    val kind = if (!config.showWordHighlights && token.kind == 2) 0 else token.kind
    return if (kind == 0) base else Palette.tokenColor(kind, config.isDark, base).color
  }

  /** Per-side stroke: top/bottom full, sides cut via clip. */
  private fun drawChipBorder(canvas: Canvas, m: Metrics, r: RectF, look: ChipLook, alpha: Float) {
    val sw = m.strokeWidth
    setRadii(look, m.cornerRadius)
    // Insetting by half the stroke keeps the outline inside the chip.
    rectF.set(r); rectF.inset(sw / 2f, sw / 2f)
    // push the stroke past the clip on the sides where it must not show
    if (!look.openLeft) rectF.left -= sw * 2
    if (!look.openRight) rectF.right += sw * 2
    path.reset(); path.addRoundRect(rectF, radii, Path.Direction.CW)
    stroke.strokeWidth = sw
    stroke.color = ColorUtils.withAlpha(look.borderColor, alpha)
    val clip = !(look.openLeft && look.openRight)
    if (clip) { canvas.save(); canvas.clipRect(r) }
    canvas.drawPath(path, stroke)
    if (clip) canvas.restore()
  }

  /**
   * Left corners (top-left, bottom-left) use the radius only when roundLeft is set, right corners
   * only when roundRight is set.
   */
  private fun setRadii(look: ChipLook, cr: Float) {
    val l = if (look.roundLeft) cr else 0f
    val rr = if (look.roundRight) cr else 0f
    radii[0] = l; radii[1] = l; radii[2] = rr; radii[3] = rr
    radii[4] = rr; radii[5] = rr; radii[6] = l; radii[7] = l
  }

  /**
   * Draws one rounded box per wrapped line, spanning the chips of that line whose tokens fall in
   * the selected range, so a selection across a wrap shows two boxes.
   */
  private fun drawSelection(canvas: Canvas, m: Metrics, lay: RowLayout, sc: Palette.ScriptColors) {
    val chips = lay.chips ?: return
    val start = min(panStart, panEnd); val end = max(panStart, panEnd)
    val selFill = if (config.isScripted) sc.selectFill else Palette.selectFill()
    val selStroke = if (config.isScripted) sc.selectStroke else Palette.selectStroke()
    for (line in 0 until lay.lineCount) {
      var have = false
      chips.forEach { chip ->
        if (chip.line == line && chip.tokenIndex in start..end) {
          // The first matching chip seeds the box; later ones enlarge it by union.
          if (!have) { rectF.set(chip.rect); have = true } else rectF.union(chip.rect)
        }
      }
      if (!have) continue
      fill.color = selFill
      canvas.drawRoundRect(rectF, dp(6f), dp(6f), fill)
      stroke.strokeWidth = m.strokeWidth
      stroke.color = selStroke
      rectF.inset(m.strokeWidth / 2f, m.strokeWidth / 2f)
      canvas.drawRoundRect(rectF, dp(6f), dp(6f), stroke)
    }
  }

  // ---- controls -----------------------------------------------------------------
  private fun drawControls(canvas: Canvas, m: Metrics, index: Int, strength: Float) {
    val ctrl = controlRects(index)
    ctrl.repeatRect?.let { r ->
      val active = loopingIndex == index
      drawPill(
        canvas, r,
        if (active) config.repeatActiveBackground else config.repeatBackground,
        if (active) config.repeatActiveBackground else config.repeatBorder,
        strength, m.strokeWidth
      )
      val fg = if (active) config.repeatActiveForeground else config.repeatForeground
      // The 15 dp icon is centred in the pill.
      Icon.repeat.draw(canvas, iconPaint, r.centerX() - dp(7.5f), r.centerY() - dp(7.5f), dp(15f), ColorUtils.withAlpha(fg, strength))
    }
    ctrl.lineMeaningRect?.let { r ->
      drawPill(canvas, r, config.repeatBackground, config.repeatBorder, strength, m.strokeWidth)
      Icon.lineMeaning.draw(canvas, iconPaint, r.centerX() - dp(7.5f), r.centerY() - dp(7.5f), dp(15f), ColorUtils.withAlpha(config.repeatForeground, strength))
    }
  }

  /**
   * Rects are row-local and right-aligned: the line-meaning pill sits at the right edge and the
   * repeat pill to its left. With the repeat control enabled, the 27.5 dp pills are centred in the
   * last m.lineHeight of the row; otherwise they sit 7 dp above the row bottom.
   */
  private fun controlRects(index: Int): ControlRects {
    val m = metrics ?: return ControlRects(null, null)
    val cue = cues.getOrNull(index) ?: return ControlRects(null, null)
    val showRepeat = config.repeatControlEnabled
    val showLine = config.lineMeaningEnabled && cue.hasMeaning
    if (!showRepeat && !showLine) return ControlRects(null, null)
    val pill = dp(31f); val ph = dp(27.5f)
    val top = rowHeightOf(index)
    var edge: Float
    val btnTop: Float
    val gap: Float
    if (config.repeatControlEnabled) {
      edge = width - if (config.isScripted) 0f else m.edgeInset
      btnTop = top - m.lineHeight + (m.lineHeight - ph) / 2f
      gap = dp(6f)
    } else {
      edge = width - dp(10.5f)
      btnTop = top - dp(7f) - ph
      gap = dp(5.25f)
    }
    var lineRect: RectF? = null
    // After placing the line-meaning pill the edge moves left by one pill plus the gap, so the
    // repeat pill sits beside it.
    if (showLine) { lineRect = RectF(edge - pill, btnTop, edge, btnTop + ph); edge -= gap + pill }
    val repeatRect = if (showRepeat) RectF(edge - pill, btnTop, edge, ph + btnTop) else null
    return ControlRects(repeatRect, lineRect)
  }

  /**
   * A null rect means that control is hidden; both tap handling and drawing use these rects.
   */
  private class ControlRects(val repeatRect: RectF?, val lineMeaningRect: RectF?)

  // ---- phrase badge ----------------------------------------------------------------
  private fun drawPhraseBadge(canvas: Canvas, m: Metrics, alpha: Float, sc: Palette.ScriptColors, base: Float) {
    val fw = width.toFloat()
    if (config.isScripted) {
      // 24dp circle at the right edge, vertically centred in the row's glyph band
      val r = dp(12f)
      val cx = fw - dp(14f) - r
      val cy = base / 2f
      fill.color = ColorUtils.withAlpha(sc.badgeFill, alpha)
      canvas.drawCircle(cx, cy, r, fill)
      stroke.strokeWidth = m.strokeWidth
      stroke.color = ColorUtils.withAlpha(sc.badgeStroke, alpha)
      canvas.drawCircle(cx, cy, r - m.strokeWidth / 2f, stroke)
      Icon.phrases.draw(canvas, iconPaint, cx - dp(5.5f), cy - dp(5.5f), dp(11f), ColorUtils.withAlpha(sc.badgeIcon, alpha))
    } else {
      // The plain badge is a 26 × 19 dp pill, 8 dp from the top and 20 dp from the right edge.
      val w = dp(26f); val h = dp(19f)
      val right = fw - dp(20f)
      rectF.set(right - w, dp(8f), right, dp(8f) + h)
      drawPill(canvas, rectF, Palette.badgeFill(), Palette.badgeBorder(), alpha, m.strokeWidth)
      Icon.phrases.draw(canvas, iconPaint, rectF.centerX() - dp(5f), rectF.centerY() - dp(5f), dp(10f), ColorUtils.withAlpha(Palette.badgeIcon(), alpha))
    }
  }

  /**
   * Corner radius is half the height, giving fully round ends; the border is inset by half its
   * width.
   */
  private fun drawPill(canvas: Canvas, r: RectF, bg: Int, border: Int, alpha: Float, sw: Float) {
    val cr = r.height() / 2f
    fill.color = ColorUtils.withAlpha(bg, alpha)
    canvas.drawRoundRect(r, cr, cr, fill)
    stroke.strokeWidth = sw
    stroke.color = ColorUtils.withAlpha(border, alpha)
    rectStroke.set(r)
    rectStroke.inset(sw / 2f, sw / 2f)
    canvas.drawRoundRect(rectStroke, cr, cr, stroke)
  }

  // ---- hint pulse -----------------------------------------------------------------
  private fun hintPulse(): Float {
    // t runs 0..2 over an 1800 ms cycle; the triangle peaks at 900 ms. At 450 ms t is 0.5, and the
    // eased value is 0.5.
    val period = 1800L
    val t = (SystemClock.uptimeMillis() % period) / (period / 2f)
    val tri = if (t <= 1f) t else 2f - t
    // triangle wave eased with easeInOutQuad
    return easeInOutQuad(tri)
  }

  /**
   * Quadratic ease in and out: 0.25 gives 0.125 and 0.75 gives 0.875.
   */
  private fun easeInOutQuad(t: Float): Float =
    if (t < 0.5f) 2f * t * t else 1f - (-2f * t + 2f) * (-2f * t + 2f) / 2f

  // Renders a row's chips into a cached bitmap so redrawing it is a single blit.
  // At most four are kept; the hint row is never cached (it must pulse live).
  private fun wordsBitmap(index: Int, m: Metrics, lay: RowLayout): Bitmap? {
    wordBitmaps[index]?.let { return it }
    // The bitmap spans the full width and the full row height, including the repeat tail.
    val w = width; val h = rowHeightOf(index).toInt()
    if (w <= 0 || h <= 0) return null
    val bmp = try {
      Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    } catch (_: OutOfMemoryError) {
      // When memory runs out, null is returned and the caller draws the chips live.
      return null
    }
    // Chips are rendered at full alpha; drawRow applies the fade through the bitmap paint.
    drawChips(Canvas(bmp), m, lay, index, 1f)
    if (wordBitmaps.size >= 4) { // drop the cached row furthest from the active one
      // Eviction happens before insertion, and the new index is not in the map yet, so it is never
      // the one dropped.
      wordBitmaps.keys.maxByOrNull { abs(it - shownActive) }?.let { wordBitmaps.remove(it)?.recycle() }
    }
    wordBitmaps[index] = bmp
    return bmp
  }

  /**
   * Bitmap filtering smooths the blit when drawRow scales the canvas.
   */
  private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)

  companion object
}
