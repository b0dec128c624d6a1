package anywhere.sheet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import app.dictionary.EntryKind
import expo.modules.viwaanywhere.AnywhereViewModel
import expo.modules.viwaanywhere.WordEntryState
import java.util.Locale

/**
 * A static local recomposes everything under a new provider, not just its readers. It falls back
 * to createDefaultStyle() when nothing is provided.
 */
private val LocalPopupColors = staticCompositionLocalOf { createDefaultStyle() }

@Composable
private fun ColumnScope.SheetContent(
    vm: AnywhereViewModel,
    state: WordEntryState,
    title: String,
    onClose: () -> Unit,
) {
    // drag handle
    Box(
        modifier = Modifier
            .padding(top = AnywhereTokens.HandleTop, bottom = AnywhereTokens.BlockGap)
            .align(Alignment.CenterHorizontally)
            .size(width = Dimens.HandleW, height = Dimens.HandleH)
            .clip(CircleShape)
            .background(getAnywhereTokens().handle),
    )

    // Blank draws only the drag handle. Saved replaces the header, body and footer entirely.
    when (state) {
        WordEntryState.Blank -> Unit

        is WordEntryState.Saved -> SavedMoment(vm, state, onClose)

        else -> {
            Header(title, vm::openInApp, onClose)

            // weight with fill = false lets this body shrink and scroll when content is tall,
            // keeping the footer below it on screen without stretching short content.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(
                        start = AnywhereTokens.SheetPad,
                        top = AnywhereTokens.BlockGap,
                        end = AnywhereTokens.SheetPad,
                        bottom = AnywhereTokens.SheetPad,
                    ),
                verticalArrangement = Arrangement.spacedBy(AnywhereTokens.CardGap),
            ) {
                // Blank and Saved are handled by the outer when, so they fall to else here.
                when (state) {
                    is WordEntryState.Lexical -> LexicalBody(vm, state.ui)

                    is WordEntryState.Sentence -> SentenceBody(vm, state.ui)

                    is WordEntryState.Write -> WriteBody(vm, state.ui)

                    WordEntryState.FreeLimit -> CalmMoment(
                        mood = Mood.Sleepy,
                        avatarSize = Dimens.Avatar,
                        title = "${toPersianDigits(5)} کلمه\u200cی رایگان امروزت تموم شد",
                        body = "فردا دوباره ${toPersianDigits(5)} تا داری. با اشتراک ویژه، ویو روی ویدیوها بی\u200cمحدوده.",
                    )

                    is WordEntryState.NotEnglish -> CalmMoment(
                        mood = Mood.Idle,
                        avatarSize = 72.dp,
                        title = "فقط متن انگلیسی پشتیبانی می\u200cشود",
                        body = null,
                    ) { WordEcho("«${state.echo}»", shaking = false) }

                    is WordEntryState.Failed -> CalmMoment(
                        mood = Mood.Sad,
                        avatarSize = Dimens.Avatar,
                        title = if (state.offline) "اینترنت قطع شد" else "یه مشکلی پیش اومد",
                        body = "اوه، نشد! بیا دوباره امتحان کنیم.",
                    ) { WordEcho(state.echo, shaking = true) }

                    else -> Unit
                }

                // The free-words note appears only under lookup results. A null freeWordsLeft
                // hides it.
                if (state is WordEntryState.Lexical || state is WordEntryState.Sentence) {
                    vm.freeWordsLeft?.let { left ->
                        FreeWordsNote(left, vm::paywall)
                    }
                }
            }

            if (isSentenceFooterVisible(state)) {
                Footer {
                    when (state) {
                        is WordEntryState.Lexical -> renderSheet(vm, state.ui)

                        is WordEntryState.Sentence -> SentenceFooter(vm, state.ui)

                        is WordEntryState.Write -> drawSheet(vm, state.ui, onClose)

                        WordEntryState.FreeLimit -> {
                            showSheetWithState("دیدن اشتراک ویژه", AnywhereIcons.Premium, onClick = vm::paywall)
                            showOutlineButton("باشه، فردا", onClose)
                        }

                        is WordEntryState.NotEnglish -> showOutlineButton("بستن", onClose)

                        is WordEntryState.Failed ->
                            showSheetWithState("تلاش دوباره", AnywhereIcons.Retry, onClick = vm::retry)

                        else -> Unit
                    }
                }
            }
        }
    }
}

@Composable
private fun highlighted(text: String, word: String): AnnotatedString {
    val accent = getAnywhereTokens().accent
    val lower = word.lowercase(Locale.ROOT)
    // longer single words drop their last letter so inflected forms still match
    val stem = if (lower.length > 4 && !lower.contains(' ')) lower.dropLast(1) else lower
    // Only the first match is styled. The stem must start at a word boundary, and any trailing
    // letters are taken in, so "studie" also highlights "studied". IGNORE_CASE lets [a-z] match
    // capitals too.
    val match = Regex("\\b" + Regex.escape(stem) + "[a-z]*", RegexOption.IGNORE_CASE).find(text)
    return buildAnnotatedString {
        if (match == null) {
            append(text)
        } else {
            append(text.substring(0, match.range.first))
            withStyle(SpanStyle(color = accent, fontWeight = FontWeight.Bold)) {
                append(match.value)
            }
            // IntRange.last is inclusive, so the rest of the text starts one past it.
            append(text.substring(match.range.last + 1))
        }
    }
}

/**
 * Any other kind, including null, returns null, which leaves the choice of colors to the caller.
 */
private fun sheetColorsFor(kind: EntryKind?, colors: PopupColors): Triple<Color, Color, Color>? =
    when (kind) {
        EntryKind.Slang -> Triple(colors.slangBackground, colors.slangContent, colors.slangBorder)
        EntryKind.Phrase -> Triple(colors.phraseBackground, colors.phraseContent, colors.phraseBorder)
        EntryKind.Idiom -> Triple(colors.idiomBackground, colors.idiomContent, colors.idiomBorder)
        else -> null
    }

@Composable
private fun FreeWordsNote(count: Int, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A count of 0 means this lookup used the last free word, so it gets its own wording
        // instead of "0 left".
        val text = if (count > 0) {
            "${toPersianDigits(count)} کلمه\u200cی رایگان دیگه برای امروز"
        } else {
            "این آخرین کلمه\u200cی رایگان امروز بود"
        }
        // weight(1f) gives the caption the leftover width, so the link keeps its full size at the
        // row's end.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = getAnywhereTokens().textSubtle,
            style = AnywhereTypography.caption,
        )
        TextLink("بی\u200cمحدود با ویژه", getAnywhereTokens().accent, onClick = onClick)
    }
}
