/*
 * Draws a word sheet over the whole screen, either as a panel on the right edge or as a bottom
 * sheet, with an optional scrim behind it that dismisses on tap. Animation comes from outside:
 * alphaState fades the scrim, and offsetState slides the panel by a multiple of its own measured
 * size. Measured sizes are written into float states that the graphics layers read when drawing.
 * In bottom-sheet mode, vertical drags build up in dragOffsetPx, and releasing a drag passes that
 * offset to startAnimation. Nothing but the scrim is drawn until layoutMeasured is true.
 */
package anywhere.sheet

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.AbsoluteRoundedCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import expo.modules.viwaanywhere.WordEntryState
import expo.modules.viwaanywhere.AnywhereViewModel

/**
 * Holds no state of its own: animation values, sizes and drag offset live in the passed-in
 * Animatables and MutableFloatStates, so the caller shares them.
 */
internal class AnywhereSheetSurface(
    private val dismissible: Boolean,
    private val alphaState: Animatable<Float, AnimationVector1D>,
    private val scope: CoroutineScope,
    private val offsetState: Animatable<Float, AnimationVector1D>,
    private val viewModel: AnywhereViewModel,
    private val layoutMeasured: Boolean,
    private val expandOnly: Boolean,
    private val density: Density,
    private val entryState: WordEntryState,
    private val label: String?,
    private val heightPx: MutableFloatState,
    private val dragOffsetPx: MutableFloatState,
) {
    /**
     * Both a scrim tap and the sheet's close button route through here.
     */
    private fun dismissSheet() = DismissSheetAction(scope, alphaState, offsetState, viewModel)()

    /**
     * Handler for the panels' click consumers; it does nothing on purpose.
     */
    private fun noop() { /* no-op */ }

    private fun readFloat(state: MutableFloatState): Float = state.floatValue

    private fun writeFloat(state: MutableFloatState, value: Float) {
        state.floatValue = value
    }

    /**
     * Adds a drag delta but clamps at zero, so the sheet can be pulled down but never above its
     * resting place; for example, an offset of 10 with a delta of -30 becomes 0.
     */
    private fun adjustOffset(state: MutableFloatState, delta: Float) {
        state.floatValue = (state.floatValue + delta).coerceAtLeast(0f)
    }

    /**
     * Reading alphaState inside the layer block means a fade only redraws the layer rather than
     * recomposing the scrim.
     */
    private fun applyAlpha(alphaState: Animatable<Float, AnimationVector1D>, layer: GraphicsLayerScope) {
        layer.alpha = alphaState.value
    }

    // Slides the panel horizontally; 2000 px stands in until the width is known
    private fun applyHorizontalSlide(
        offsetState: Animatable<Float, AnimationVector1D>,
        widthState: MutableFloatState,
        layer: GraphicsLayerScope,
    ) {
        // The panel is aligned to the right edge, so with a measured width of 400 px an offset of
        // 1 moves it 400 px right and fully off-screen, and 0 leaves it flush.
        layer.translationX = offsetState.value * (if (readFloat(widthState) > 0f) readFloat(widthState) else 2000f)
    }

    // Slides the sheet vertically by the drag offset plus the animated offset; 2000 px stands in until the height is known
    private fun applyTranslation(
        offsetState: Animatable<Float, AnimationVector1D>,
        dragState: MutableFloatState,
        heightState: MutableFloatState,
        layer: GraphicsLayerScope,
    ) {
        // With a measured height of 600 px, an offset of 0.5 and a drag of 40 px, the sheet moves
        // 340 px down; at offset 1 it sits entirely below the bottom edge.
        layer.translationY = dragState.floatValue +
            offsetState.value * (if (heightState.floatValue > 0f) heightState.floatValue else 2000f)
    }

    private fun storeWidth(state: MutableFloatState, size: IntSize) {
        writeFloat(state, size.width.toFloat())
    }

    /**
     * The pixel height is also passed as an int to ListenerHub on each size change, including the
     * first measurement.
     */
    private fun storeHeight(state: MutableFloatState, size: IntSize) {
        state.floatValue = size.height.toFloat()
        ListenerHub.notifyIntListener(size.height)
    }

    @Composable
    fun renderSurface() {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
        ) {
            // Caps the bottom sheet at 85% of the available height; for example, 800 dp gives at
            // most 680 dp.
            val sheetHeight = maxHeight * 0.85f

            if (dismissible) {
                // Remembered so the scrim keeps one interaction source across recompositions;
                // indication = null shows no ripple on tap.
                val interactionSource = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { applyAlpha(alphaState, this) }
                        .background(sheetColors().scrim)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = { dismissSheet() },
                        ),
                )
            }

            // With expandOnly the sheet becomes a side panel; without it, a draggable bottom sheet
            // is used instead.
            if (layoutMeasured && expandOnly) {
                val view = LocalView.current
                // A two-int buffer, remembered once and handed to updateSheetPosition on every
                // run.
                val reusableFrame = remember { IntArray(2) }
                // Starts at 0, so applyHorizontalSlide uses its fallback width until onSizeChanged
                // reports the real one.
                val panelWidthPx = remember { mutableFloatStateOf(0f) }
                val maxHeightPx = constraints.maxHeight

                // Reading offsetState.value as a key makes this effect relaunch on each animation
                // frame, as well as when the panel width or the maximum height changes.
                LaunchedEffect(offsetState.value, readFloat(panelWidthPx), maxHeightPx) {
                    updateSheetPosition(view, reusableFrame, maxHeightPx, offsetState, panelWidthPx)
                }

                // Keyed on Unit, so the effect is created once when the side panel enters
                // composition, and its cleanup runs when the panel leaves.
                DisposableEffect(Unit) {
                    SheetDisposable()
                }

                // Only the left corners are rounded, because the right side touches the screen
                // edge.
                val panelShape = AbsoluteRoundedCornerShape(
                    topLeft = SheetDimens.cornerRadius,
                    bottomLeft = SheetDimens.cornerRadius,
                )

                // Side panel: 46% of the available width
                Column(
                    modifier = Modifier
                        .align(AbsoluteAlignment.CenterRight)
                        .fillMaxHeight()
                        .fillMaxWidth(0.46f)
                        .onSizeChanged { storeWidth(panelWidthPx, it) }
                        .graphicsLayer { applyHorizontalSlide(offsetState, panelWidthPx, this) }
                        .shadow(16.dp, panelShape)
                        .clip(panelShape)
                        .background(sheetColors().sheetBackground)
                        .statusBarsPadding()
                        .navigationBarsPadding()
                        // Consumes clicks so they don't reach the scrim
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = { noop() },
                        ),
                ) {
                    SheetContent(
                        vm = viewModel,
                        state = entryState,
                        title = label,
                        onClose = { dismissSheet() },
                    )
                }
            } else if (layoutMeasured) {
                // Only the top corners are rounded, because the bottom touches the screen edge.
                val sheetShape = RoundedCornerShape(
                    topStart = SheetDimens.cornerRadius,
                    topEnd = SheetDimens.cornerRadius,
                )
                // Vertical deltas are positive downward, so dragging down grows dragOffsetPx and
                // applyTranslation moves the sheet by the same amount.
                val draggableState = rememberDraggableState { adjustOffset(dragOffsetPx, it) }

                // When a drag ends, startAnimation receives the drag offset together with both
                // animation states and the view model.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .heightIn(max = sheetHeight)
                        .onSizeChanged { storeHeight(heightPx, it) }
                        .graphicsLayer { applyTranslation(offsetState, dragOffsetPx, heightPx, this) }
                        .shadow(16.dp, sheetShape)
                        .clip(sheetShape)
                        .background(sheetColors().sheetBackground)
                        .navigationBarsPadding()
                        // Consumes clicks so they don't reach the scrim
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = { noop() },
                        )
                        .draggable(
                            state = draggableState,
                            orientation = Orientation.Vertical,
                            onDragStopped = { velocity ->
                                startAnimation(density, viewModel, alphaState, offsetState, scope, dragOffsetPx)
                            },
                        ),
                ) {
                    // Both layouts pass the same view model, entry state and title, and close
                    // through dismissSheet, just as a scrim tap does.
                    SheetContent(
                        vm = viewModel,
                        state = entryState,
                        title = label,
                        onClose = { dismissSheet() },
                    )
                }
            }
        }
    }
}
