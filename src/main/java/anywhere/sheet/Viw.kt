package anywhere.sheet

import android.content.Context
import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.dictionary.RiveAssets
import app.rive.runtime.kotlin.RiveAnimationView
import app.rive.runtime.kotlin.core.Fit
import app.rive.runtime.kotlin.core.Loop
import kotlinx.coroutines.delay

// Visible region of the artboard: full figure and head-only framing
private val defaultBounds = Bounds(0f, -40f, 500f, 550f)
/**
 * Bounds are offsetX, offsetY, width and height in artboard units.
 */
private val alternateBounds = Bounds(50f, 75f, 400f, 400f)

/**
 * Rive mascot view. State is pushed into the rive ViewModel: [mood] (expression),
 * [headOnly] (close-up framing) and [think]; a positive [gagCount] fires the gag trigger.
 */
@Composable
fun Viw(
    mood: Mood,
    size: Float,
    modifier: Modifier = Modifier,
    headOnly: Boolean = false,
    think: String = mood.variant,
    gagCount: Int = 0,
) {
    val bounds = if (headOnly) alternateBounds else defaultBounds
    // This is dp per artboard unit. For example, size 250 with full framing gives scale 0.5 and a
    // 250×275 dp box.
    val scale = size / bounds.width
    // This single slot holds the view created in the factory so the effects can reach it across
    // recompositions.
    val riveRef = remember { arrayOfNulls<RiveAnimationView>(1) }

    Box(
        modifier = modifier.size(size.dp, (bounds.height / bounds.width * size).dp).clipToBounds(),
        contentAlignment = Alignment.Center,
    ) {
        // The view spans the whole 500×800 artboard and may overflow. It is shifted by the bounds
        // offset so the chosen region lands in the clipped box. For example, head-only at size 200
        // gives scale 0.5, a 200×200 box and a 250×400 view offset by (-25, -37.5).
        AndroidView(
            factory = { ctx -> createRiveView(riveRef, ctx) },
            modifier =
                Modifier
                    .wrapContentSize(Alignment.Center, unbounded = true)
                    .offset(x = (-bounds.offsetX * scale).dp, y = (-bounds.offsetY * scale).dp)
                    .size((500f * scale).dp, (scale * 800f).dp),
        )
    }

    // Apply the bindings at a few delays after each key change, since the view may not be ready yet.
    LaunchedEffect(mood, headOnly, think) {
        // The delays add up, so bindings are applied 0, 500, 1500 and 3500 ms after the change. A
        // new key change cancels the remaining tries.
        for (delayMs in listOf(0L, 500L, 1000L, 2000L)) {
            delay(delayMs)
            riveRef[0]?.let { updateBinding(it, mood, headOnly, think) }
        }
    }
    // Fire the gag trigger whenever a positive count changes.
    LaunchedEffect(gagCount) {
        // A count of 0 never fires. The trigger is dropped if the view does not exist yet.
        if (gagCount > 0) riveRef[0]?.let { fireTrigger(it, "gag") }
    }
}

/** Builds the rive view for the AndroidView factory. */
private fun createRiveView(riveRef: Array<RiveAnimationView?>, ctx: Context): RiveAnimationView =
    RiveAnimationView(ctx)
        .also { riveRef[0] = it }
        .apply {
            // A load failure is only logged and the view stays blank.
            runCatching {
                setRiveResource(
                    resId = RiveAssets.viw,
                    artboardName = "Viw",
                    animationName = null,
                    stateMachineName = "Viw",
                    autoplay = true,
                    autoBind = true,
                    fit = Fit.CONTAIN,
                    alignment = app.rive.runtime.kotlin.core.Alignment.CENTER,
                    loop = Loop.AUTO,
                )
            }.onFailure { Log.w("ViwaAnywhere", "viw.riv failed to load", it) }
        }

/** Applies mood/framing/think to the rive view's ViewModel. */
fun updateBinding(v: RiveAnimationView, mood: Mood, headOnly: Boolean, think: String) =
    bindViewModel(v, mood, headOnly, think)

/** Fires a named ViewModel trigger. */
fun fireTrigger(v: RiveAnimationView, name: String) = triggerRiveInput(v, name)

// Update Rive ViewModel properties (mood/framing/think/platform/charge)
private fun bindViewModel(v: RiveAnimationView, mood: Mood, headOnly: Boolean, think: String) {
    runCatching {
        // Return leaves bindViewModel, so nothing is applied without a state machine or instance.
        // The delayed retries cover that case.
        val smi = v.controller.stateMachines.firstOrNull() ?: return
        val vm = smi.viewModelInstance ?: return

        vm.getEnumProperty("mood").setValue(mood.stateName)
        // This is caught on its own, so a failing think property does not skip the values after
        // it.
        runCatching { vm.getEnumProperty("think").setValue(think) }
        vm.getBooleanProperty("headOnly").setValue(headOnly)
        // Every bind also forces showPlatform off and charge to 100.
        vm.getBooleanProperty("showPlatform").setValue(false)
        vm.getNumberProperty("charge").setValue(100.0f)
    }.onFailure { Log.w("ViwaAnywhere", "viw binding failed", it) }
}

/**
 * A missing state machine, instance or trigger makes this a no-op.
 */
private fun triggerRiveInput(v: RiveAnimationView, name: String) {
    runCatching {
        v.controller.stateMachines.firstOrNull()?.viewModelInstance?.getTriggerProperty(name)?.trigger()
    }.onFailure { Log.w("ViwaAnywhere", "viw trigger $name failed", it) }
}

/** A region of the artboard: offset and size in artboard units. */
private data class Bounds(val offsetX: Float, val offsetY: Float, val width: Float, val height: Float)
