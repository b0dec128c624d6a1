package anywhere.sheet

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import expo.modules.viwaanywhere.AnywhereViewModel
import expo.modules.viwaanywhere.LookupState
import expo.modules.viwaanywhere.SaveAction
import app.dictionary.LexicalEntry
import app.dictionary.LexicalUi

// Colour tokens shared by the sheet's composables.
private val LocalAnywhereTokens = staticCompositionLocalOf { SheetColors() }

@Composable
private fun ViwCard(kind: SheetIconKind, title: String, subtitle: String, selected: Boolean = false) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radius.card))
            .background(if (selected) getAnywhereTokens().accent else getAnywhereTokens().surface)
            .border(
                1.dp,
                if (selected) getAnywhereTokens().accentBorder else getAnywhereTokens().border,
                RoundedCornerShape(Radius.card)
            )
            .padding(Spacing.spacing12),
        horizontalArrangement = Arrangement.spacedBy(Spacing.spacing12),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SheetIcon(kind, IconSize.card)
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = getAnywhereTokens().textPrimary,
                style = TextStyles.title.copy(fontSize = TextStyles.label.fontSize)
            )
            Text(
                text = subtitle,
                color = getAnywhereTokens().textSecondary,
                style = TextStyles.caption
            )
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun renderLexicalBody(viewModel: AnywhereViewModel, state: LexicalUi) {
    var requestedTrigger by  mutableIntStateOf(state.readTrigger)
    // One page per source line plus one, starting on the centre page. Pages above 1 count lines
    // after it and page 0 counts lines before it.
    val pagerState = rememberPagerState(
        initialPage = 1,
        pageCount = { state.source.size + 1 }
    )
    // Restarts whenever the state or the page changes. It publishes the page at once, then keeps
    // following later page changes through the snapshot flow.
    LaunchedEffect(state, pagerState.currentPage) {
        viewModel.publishVisibleSource(pagerState.currentPage)
        snapshotFlow { pagerState.currentPage }.collect { page ->
            viewModel.publishVisibleSource(page)
        }
    }
    LaunchedEffect(state.readTrigger) {
        // Exits while the trigger still equals requestedTrigger, so the trigger value present at
        // composition does not cause a scroll. An empty readEntries also skips, which avoids a
        // modulo by zero.
        if (state.readTrigger == requestedTrigger || state.readEntries.isEmpty()) return@LaunchedEffect
        // abs plus modulo keeps the index in range for negative cross-axis values. For example,
        // crossAxisIndex -5 with 3 entries picks entry 2.
        val source = state.readEntries[kotlin.math.abs(state.crossAxisIndex) % state.readEntries.size]
        val page = findSourcePage(source, state.source)
        if (page != null) {
            pagerState.requestScrollToPage(page)
            // The trigger is recorded as handled only after a matching page is found. When no page
            // matches, it stays unhandled.
            requestedTrigger = state.readTrigger
        }
    }
    HorizontalPager(
        state = pagerState,
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp),
        userScrollEnabled = false
    ) { page ->
        val source = sourceAtPage(page, state.source)
        // Collapses whitespace runs such as newlines and tabs into single spaces, then keeps only
        // the last 70 characters. For example, "a\n  b" becomes "a b".
        val text = source?.text.orEmpty().replace(Regex("\\s+"), " ").trim().takeLast(70)
        val isCurrentPage = page == pagerState.currentPage
        // When the page has no source, this compares readEntries against null.
        val glow = state.readEntries.any { entry -> entry == source?.entry }
        val text_color = elegantStyle(source?.entry, isCurrentPage, glow)
        Column(
            if (isCurrentPage) {
                // Only the current page reacts to a double tap. Other pages get no pointer
                // handler.
                Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        detectTapGestures(
                            onDoubleTap = { offset ->
                                viewModel.openCurrentLexicalSource()
                            }
                        )
                    }
            } else {
                Modifier.fillMaxSize()
            },
            verticalArrangement = Arrangement.Center
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Spacing.spacing16),
                contentAlignment = Alignment.CenterEnd
            ) {
                Text(
                    text = text,
                    color = text_color,
                    style = TextStyles.body,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Left,
                    maxLines = 2,
                )
            }
        }
    }
}

@Composable
fun elegantStyle(entry: LexicalEntry?, isCurrentPage: Boolean, glow: Boolean): Color {
    val sheetTokens = getAnywhereTokens()
    // Neutral entries win over glow. Glow wins over the page position. Other pages are dimmed to
    // 26% of the primary text colour.
    if (entry is LexicalEntry.Neutral) {
        return sheetTokens.textSecondary
    } else if (glow) {
        return sheetTokens.accent
    } else {
        val sheetTokens = getAnywhereTokens()
        return if (isCurrentPage) sheetTokens.textSecondary else
            sheetTokens.textPrimary.copy(alpha = 0.26f)
    }
}

/**
 * Page 1 is the centre. Page 0 maps to the first line with a negative lineDelta, and page 2 to the
 * first with a positive one, counted in list order. When a side has fewer matching lines than the
 * distance, or the page is 1 itself, the first line is returned. An empty list gives null.
 */
private fun sourceAtPage(
    page: Int,
    source: List<SourceLine>
): SourceLine? {
    val centerPage = 1
    val delta = page - centerPage
    val direction = if (delta < 0) -1 else 1
    val distance = kotlin.math.abs(delta)

    var targetIdx = 0
    var foundCount = 0
    for (i in source.indices) {
        val lineDelta = source[i].lineDelta
        if ((direction < 0 && lineDelta < 0) || (direction > 0 && lineDelta > 0)) {
            foundCount++
            if (foundCount == distance) {
                targetIdx = i
                break
            }
        }
    }

    return source.getOrNull(targetIdx)
}

@Composable
private fun ColumnScope._loginCard(viewModel: AnywhereViewModel, prompt: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier.weight(1f)
    ) {
        PrimaryButton(
            text = "جمله‌هایم را در لیتنر ذخیره کن",
            onClick = viewModel::login
        )
        Text(
            text = "کلمه‌هایت را در کلمه‌نگار مدیریت کن خیلی راحت!",
            style = TextStyles.small,
            color = getAnywhereTokens().textSecondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
@Composable
private fun ColumnScope.LexicalFooter(viewModel: AnywhereViewModel, lexicalUi: LexicalUi) {
    val icons = AppIcons
    // These checks run in order, and the first three apply only while no entry is loaded. With no
    // entry and no login or subscription block, the add button is shown but disabled.
    if (lexicalUi.entry == null && lexicalUi.lookupState == LookupState.NeedsLogin) {
        PrimaryButton(
            text = "ورود به ویوا",
            onClick = viewModel::login
        )
    } else if (lexicalUi.entry == null && lexicalUi.lookupState == LookupState.NeedsSubscription) {
        val icon = icons.premium
        PrimaryButton(
            text = "دیدن اشتراک ویژه",
            trailingIcon = icon,
            onClick = viewModel::paywall
        )
    } else if (lexicalUi.entry == null) {
        val icon = icons.add
        PrimaryButton(
            text = "افزودن به جعبه لایتنر",
            enabled = false ,
            trailingIcon = icon,
            onClick = { }
        )
    } else {
        val stage = lexicalUi.saveAction
        when {
            // LoginRequired replaces the add button with the login card. A Saved stage shows the
            // Leitner status instead of the button.
            stage == SaveAction.LoginRequired -> _loginCard(viewModel, lexicalUi.loginPrompt)
            else-> {
                (stage as? SaveAction.Saved)?.let { success ->
                    LeitnerBox(leitnerStatus = success.status)
                } ?: run {
                    val actionable = lexicalUi.statusMessage
                    if (actionable != null) {
                        Text(
                            text = actionable,
                            modifier = Modifier.fillMaxWidth(),
                            color = getAnywhereTokens().textHint,
                            textAlign = TextAlign.Center,
                            style = TextStyles.caption
                        )
                    }
                    val icon = icons.add
                    // The button stays visible while saving. The Saving stage only switches it to
                    // its loading look.
                    PrimaryButton(
                        text = "افزودن به جعبه لایتنر",
                        trailingIcon = icon,
                        loading = stage == SaveAction.Saving,
                        onClick =  viewModel::add
                    )
                }
            }
        }
    }
}
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun WordBlock(viewModel: AnywhereViewModel, lexicalUi: LexicalUi) {
    val entry = lexicalUi.entry
    ContentLtr {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(Spacing.spacing8),
            horizontalAlignment = Alignment.Start
        ) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(Spacing.spacing12),
                verticalArrangement = Arrangement.Center
            ) {
                if (entry != null) {
                    Text(
                        text = entry.word,
                        color = getAnywhereTokens().accent,
                        style = TextStyles.titleEn
                    )
                    Spacer(modifier = Modifier.width(Spacing.spacing8))
                    Text(
                        text = entry.pronunciation,
                        color = getAnywhereTokens().textSecondary,
                        style = TextStyles.body
                    )
                } else {
                    Text(
                        text = lexicalUi.lookupState.getLabel(),
                        color = getAnywhereTokens().accent,
                        style = TextStyles.titleFa
                    )
                }
                if (entry != null) {
                    // Takes up the rest of the flow line, so the chip buttons end up at its far
                    // end.
                    Spacer(modifier = Modifier.weight(1f))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(Spacing.spacing4)
                    ) {
                        ChipButton(
                            text = "📖 لغت‌نامه",
                            modifier = Modifier.padding(
                                horizontal = Spacing.spacing8,
                                vertical = Spacing.spacing4
                            ),
                            onClick =  viewModel::openCurrentDictionary
                        )
                        ChipButton(
                            text = "🔎 کلمه‌نگار",
                            modifier = Modifier.padding(
                                horizontal = Spacing.spacing8,
                                vertical = Spacing.spacing4
                            ),
                            onClick =  viewModel::openCurrentLexicalSource
                        )
                    }
                }
            }
            val changedItems = listOfNotNull(entry?.word, entry?.pronunciation, ColorHost(entry?.partOfSpeech))

            if (changedItems.isNotEmpty() || (entry != null && entry.hasTranslation)) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.spacing6),
                    verticalArrangement = Arrangement.spacedBy(Spacing.spacing8)
                ) {
                    Box(
                        modifier = Modifier.fillMaxWidth(0.92f)
                            .background(
                                getAnywhereTokens().surface,
                                RoundedCornerShape(Dimen.dimen22)
                            )
                            .border(
                                1.dp,
                                getAnywhereTokens().textPrimary.copy(alpha = 0.30f),
                                RoundedCornerShape(Dimen.dimen22)
                            )
                            .padding(
                                start = Spacing.spacing12,
                                end = Spacing.spacing16,
                                top = Spacing.spacing12,
                                bottom = Spacing.spacing12
                            )
                    ) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(Spacing.spacing6),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // The bordered box is drawn even when entry is null, but without an
                            // entry its column stays empty.
                            if (entry != null) {
                                SourceLine(entry)
                                if (entry.hasTranslation) {
                                    TranColorFlat()
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun getAnywhereTokens(): SheetColors {
    return LocalAnywhereTokens.current
}
