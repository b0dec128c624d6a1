package anywhere.sheet

import android.provider.Settings
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.material3.Text
import app.dictionary.ExerciseKind
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * While the sage thinks, it shows one line to match, picked from the
 * exercise kind (or from a cue that differs from the last one shown).
 * Tapping the sage runs an extra cycle.
 */
private typealias Thinking = Pair<ViwThinkingText, List<String>>

/**
 * Shared by every sage in the process, so a sage shown without a kind never repeats the previous
 * one's cue.
 */
private var lastThinking: ViwThinkingText? = null

@Composable
fun ViwThinking(
  size: Float,
  modifier: Modifier = Modifier,
  kind: ExerciseKind? = null,
  alternate: Boolean = false
) {
  val context = LocalContext.current
  // Read once per composition; when animations are off (scale 0), no cycle ever runs and the first
  // line stays.
  val reduceMotion = remember {
    Settings.Global.getFloat(
      context.contentResolver,
      Settings.Global.ANIMATOR_DURATION_SCALE,
      1f
    ) == 0f
  }
  // Remembered without keys, so later changes to kind or alternate are ignored.
  val (cue, pool) = remember {
    kind?.let { textsFor(it, alternate) }
      ?: nextCue().let { it to it.defaultTexts() }
  }
  var text by remember { mutableStateOf(pickText(pool)) }
  var tap by remember { mutableIntStateOf(0) }
  val state = remember { ThinkingState() }
  val scope = rememberCoroutineScope()

  fun cycle() {
    // A tap or idle chance during a running cycle is dropped rather than queued.
    if (reduceMotion || state.busy) return
    if (cue == ViwThinkingText.Book) {
      // The Book cue cycles at most once per sage.
      if (state.cleared) return
      state.cleared = true
    }
    state.busy = true
    //A cycle shows one of the cue's own lines for a beat, then
    //goes back to another line from the pool.
    tap += 1
    // Forbidding the current line makes the change visible, unless the list has a single entry.
    text = pickText(cue.phrases(), forbid = text)
    state.job = scope.launch {
      delay(2300)
      state.busy = false
      text = pickText(pool, forbid = text)
    }
  }

  //Idle cycles: a first chance after a short wait, then one chance
  //every few seconds.
  LaunchedEffect(Unit) {
    if (reduceMotion) return@LaunchedEffect
    // First chance comes after 1.3 to 2.5 s with 45% odds; after that, every 3.4 to 5 s with 60%
    // odds.
    delay(Random.nextLong(1300L, 2500L))
    if (Random.nextDouble() < 0.45) cycle()
    while (true) {
      delay(Random.nextLong(3400L, 5000L))
      if (Random.nextDouble() < 0.6) cycle()
    }
  }
  DisposableEffect(Unit) {
    val whole = state
    onDispose {
      // Stops a pending cycle from writing text after the sage leaves.
      whole.job?.cancel()
    }
  }

  Row(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(PaddingTokens.tiny),
    verticalAlignment = Alignment.CenterVertically
  ) {
    //The whole sage is a tap target for an extra cycle.
    Box(
      contentAlignment = Alignment.Center
    ) {
      Viw(
        Mood.Think,
        size,
        think = cue.label(),
        gagCount = tap
      )
      // This overlay covers the sage so the whole figure is tappable, with no ripple.
      Box(
        modifier = Modifier.matchParentSize().clickable(
          interactionSource = remember { MutableInteractionSource() },
          indication = null,
          onClickLabel = "شوخی ویو",
          role = Role.Button,
          onClick = { cycle() }
        )
      )
    }
    Crossfade(
      targetState = text,
      animationSpec = tween(160),
      label = "viw-line"
    ) { line ->
      Text(text = line)
    }
  }
}

//Picks a cue other than the last one shown and remembers it.
private fun nextCue(): ViwThinkingText {
  val picked = ViwThinkingText.entries.filter { it != lastThinking }.random()
  lastThinking = picked
  return picked
}

/**
 * texts must not be empty, since random() throws on an empty list.
 */
private fun pickText(texts: List<String>, forbid: String? = null): String {
  val candidates = if (texts.size > 1) texts.filter { it != forbid }
  else texts
  return candidates.random()
}

/**
 * The cue and the lines the sage shows while a kind thinks; the
 * alternate flag picks the other set of lines.
 */
private fun textsFor(kind: ExerciseKind, alternate: Boolean): Thinking =
  when (kind) {
    ExerciseKind.Grammar -> ViwThinkingText.Lens to
      listOf(
        if (alternate)
          "دارم املاش رو چک می‌کنم…"
        else "دارم گرامرش رو ریز چک می‌کنم…",
        if (alternate)
          "نیم‌فاصله‌ها رو یکی‌یکی می‌بینم…"
        else "بذار فعل‌ها رو یکی‌یکی ببینم…",
        if (alternate)
          "یه لحظه، دارم ریز نگاهش می‌کنم"
        else "ویرگول‌ها و نقطه‌ها رو هم می‌شمرم!"
      )

    ExerciseKind.Improve -> {
      if (alternate)
        ViwThinkingText.Dig to
          listOf(
            "دارم روون‌ترش می‌کنم…",
            "یه کلمه‌ی بهتر همین‌جاهاست…",
            "دارم برقش می‌اندازم!"
          )

      else
        ViwThinkingText.Book to
          listOf(
            "دارم بهترش می‌کنم…",
            "یه کلمه‌ی قشنگ‌تر پیدا کنم…",
            "دارم مثل یه بومی می‌نویسمش"
          )
    }
  }

/**
 * The sage's thinking cues: [label] is the rive "think" value; [phrases] are the cue's own lines
 * for a cycle and [defaultTexts] the pool shown when no exercise kind picks one.
 */
enum class ViwThinkingText(private val think: String, private val own: List<String>, private val pool: List<String>) {
  Lens("lens", listOf("با ذره‌بین نگاه می‌کنم…"), listOf("دارم ریز نگاه می‌کنم…")),
  Dig("dig", listOf("دارم می‌گردم…"), listOf("یه لحظه، دارم پیداش می‌کنم…")),
  Book("book", listOf("دارم کتاب رو ورق می‌زنم…"), listOf("دارم فکر می‌کنم…"));

  fun label(): String = think

  fun phrases(): List<String> = own

  fun defaultTexts(): List<String> = pool
}
