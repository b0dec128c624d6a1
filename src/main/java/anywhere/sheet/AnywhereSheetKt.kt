package anywhere.sheet

import L.o_2
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import expo.modules.viwaanywhere.AnywhereViewModel
import expo.modules.viwaanywhere.WordEntryState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import x.G_2

@Composable
fun anywhereSheet(
    controller: AnywhereViewModel,
    text: String,
    isDark: Boolean,
    isEditable: Boolean = true,
    isExpanded: Boolean = false,
) {
    val colors = if (isDark) DefaultStyles.darkColors() else DefaultStyles.lightColors()
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current

    // Despite the name, this drives the text's slide: 1 pushes it down by its full height, 0
    // leaves it at its resting place.
    val sheetAlpha = remember { Animatable(1f) }
    val backdropAlpha = remember { Animatable(0f) }
    val sheetOffset = remember { mutableFloatStateOf(0f) }
    val backdropOffset = remember { mutableFloatStateOf(0f) }
    var isVisible by remember { mutableStateOf(false) }

    val wordState = controller.currentEntryState()
    val isBlank = wordState == WordEntryState.Blank
    // A blank entry only counts as shown once the initial delay has passed.
    val isShown = !isBlank || isVisible

    // Key Unit runs this once per entry into composition; isVisible then stays true, so isShown
    // cannot fall back to false.
    LaunchedEffect(Unit) {
        delay(300)
        isVisible = true
    }

    // Runs only when isShown turns true; a blank entry therefore slides in 300 ms later than a
    // filled one.
    LaunchedEffect(isShown) {
        if (isShown) {
            sheetAlpha.animateTo(
                targetValue = 0f,
                animationSpec = tween(durationMillis = 220),
            )
        }
    }

    LaunchedEffect(Unit) {
        backdropAlpha.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 320, easing = G_2.e()),
        )
    }

    o_2.g {
        CompositionLocalProvider(
            LocalColors provides colors,
            LocalLayoutDirection provides LayoutDirection.Rtl,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = backdropAlpha.value }
                    .clickable(enabled = isShown) {
                        dismiss(coroutineScope, backdropAlpha, sheetAlpha, controller)
                    },
            ) {
                BasicText(
                    text = text,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .graphicsLayer {
                            // With a height of 200 px and sheetAlpha 0.25 the text sits 50 px
                            // below rest, plus sheetOffset.
                            translationY = size.height * sheetAlpha.value + sheetOffset.floatValue
                        },
                )
            }
        }
    }
}

// Runs both exit animations side by side and closes the controller once the second one ends.
private fun dismiss(
    scope: CoroutineScope,
    outgoing: Animatable<Float, AnimationVector1D>,
    incoming: Animatable<Float, AnimationVector1D>,
    controller: AnywhereViewModel,
) {
    // Here outgoing is backdropAlpha, fading the backdrop out.
    scope.launch {
        outgoing.animateTo(
            targetValue = 0f,
            animationSpec = tween(180),
        )
    }
    // Here incoming is sheetAlpha, sliding the text back down by its height.
    scope.launch {
        incoming.animateTo(
            targetValue = 1f,
            animationSpec = tween(180),
        )
        controller.close()
    }
}
