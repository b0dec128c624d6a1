package anywhere.sheet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dictionary.SaveState
import app.dictionary.SentenceUi
import expo.modules.viwaanywhere.AnywhereViewModel
import expo.modules.viwaanywhere.ChipsState

private val LocalPopupColors = staticCompositionLocalOf { createDefaultStyle() }

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SentenceBody(model: AnywhereViewModel, s: SentenceUi) {
    // Both flags are keyed on the sentence text, so a new sentence starts collapsed and measures
    // its overflow again.
    var expanded by remember(s.text) { mutableStateOf(false) }
    var overflowing by remember(s.text) { mutableStateOf(false) }
    contentLtr {
        Text(
            s.text,
            Modifier.fillMaxWidth(),
            color = getAnywhereTokens().bodyLarge,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (expanded) Int.MAX_VALUE else 3,
            // Overflow is only measured while collapsed; it decides whether the more/less link shows.
            onTextLayout = {
                if (!expanded) {
                    overflowing = it.hasVisualOverflow
                }
            },
            style = AnywhereType.sentence,
        )
    }
    // The link stays while expanded, even though the full text no longer overflows, so the user
    // can collapse it again. Once expanded, overflowing keeps its last collapsed value.
    if (overflowing || expanded) {
        TextLink(
            if (expanded) "کمتر" else "بیشتر",
            getAnywhereTokens().accent,
            Modifier.padding(top = 0.dp),
            { expanded = !expanded },
        )
    }
    // Binding s.state to a local val lets each branch read the fields of its own ChipsState
    // subtype.
    when (val state = s.state) {
        ChipsState.Loading -> {
            // With phrases disabled, Loading renders nothing at all.
            if (model.phrasesEnabled) {
                aiWait()
                Text(
                    "عبارت\u200cهای مهم این جمله",
                    color = getAnywhereTokens().bodySmall,
                    style = AnywhereType.label,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.small)) {
                    // The placeholder weights add up to 0.9, so the three skeleton boxes split the
                    // row unevenly.
                    listOf(0.3f, 0.25f, 0.35f).forEach { weight ->
                        Box(Modifier.weight(weight)) {
                            drawSkeleton(1f, 44.dp)
                        }
                    }
                }
            }
        }
        is ChipsState.Ready -> {
            SentenceCard {
                showDivider()
                if (s.isTruncated) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(6.dp).clip(CircleShape).background(getAnywhereTokens().accent))
                        Text(
                            "فقط بخش اول ترجمه شد",
                            color = getAnywhereTokens().bodySmall,
                            style = AnywhereType.caption,
                        )
                    }
                }
                Text(state.translation, color = getAnywhereTokens().bodyLarge, style = AnywhereType.body)
            }
            // The index comes from withIndex over the full phrase list, so togglePhrase receives
            // the phrase's position in state.phrases. Only the first selected phrase is shown
            // here.
            val selected = state.phrases.withIndex().firstOrNull { it.value.isSelected }
            if (selected != null) {
                val (index, phrase) = selected
                Text(
                    "همینی که انتخاب کردی",
                    color = getAnywhereTokens().bodySmall,
                    style = AnywhereType.label,
                )
                SelectedPhrase(phrase, false, { model.togglePhrase(index) })
            }
            // Indices are kept from the full list rather than renumbered within others, so a chip
            // toggles the phrase it shows. Every selected phrase is excluded, so if more than one
            // is selected, only the first appears at all.
            val others = state.phrases.withIndex().filter { !it.value.isSelected }
            if (others.isNotEmpty()) {
                Text(
                    "عبارت\u200cهای مهم این جمله",
                    color = getAnywhereTokens().bodySmall,
                    style = AnywhereType.label,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                    verticalArrangement = Arrangement.spacedBy(Spacing.small),
                ) {
                    others.forEach { (index, phrase) ->
                        PhraseChip(phrase, onClick = { model.togglePhrase(index) })
                    }
                }
            }
        }
        is ChipsState.Quota -> {
            EmptyHint(
                Mood.Sleepy,
                "استاد هوشمند امروز حسابی کار کرده",
                "فردا دوباره سرحاله. با اشتراک ویژه سقفی در کار نیست.",
                true,
            )
            if (state.words.isNotEmpty()) {
                Text(
                    "معنی تک\u200cکلمه\u200cها از دیکشنری",
                    color = getAnywhereTokens().bodySmall,
                    style = AnywhereType.label,
                )
                contentLtr {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        state.words.forEach { word ->
                            WordChip(word, onClick = { model.selectWord(word) })
                        }
                    }
                }
                // The selected-word row is only reachable when the word list is non-empty.
                if (state.selectedWord != null) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(Radius.medium))
                            .background(getAnywhereTokens().surface)
                            .padding(horizontal = Spacing.medium, vertical = Spacing.small),
                        horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        contentLtr {
                            Text(state.selectedWord, color = getAnywhereTokens().bodyLarge, style = AnywhereType.word)
                        }
                        Text(
                            state.entry?.meaning ?: "این کلمه تو دیکشنری نیست",
                            Modifier.weight(1f),
                            color = getAnywhereTokens().bodyLarge,
                            style = AnywhereType.meaning,
                        )
                        // Without a dictionary entry, the fallback text is shown and there is
                        // nothing to save, so no add button appears.
                        if (state.entry != null) {
                            addButton(
                                if (state.isSaved) SaveState.Saved else SaveState.Idle,
                                model::addSelectedWord,
                            )
                        }
                    }
                }
            }
        }
        ChipsState.SignedOut -> {
            EmptyHint(
                Mood.Wink,
                "برای ترجمه\u200cی جمله وارد شو",
                "استاد هوشمند جمله\u200cها رو برای حساب\u200cهای زبانک ترجمه می\u200cکنه.",
            )
        }
    }
}
