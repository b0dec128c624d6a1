/*
 * Renders the content of a bottom sheet that reacts to a selected word, sentence or piece of
 * writing, with SheetContent as the entry point that picks a body and an optional footer from the
 * WordEntryState it receives. The body composables (LexicalBody, WriteBody and others) and their
 * footers read the same ui object from that state. The footers turn taps into calls on
 * AnywhereViewModel such as onLoginTapped, onPaywallTapped or onSaveTapped. hasFooter decides in
 * advance whether a footer will draw anything, so its checks must agree with the footer
 * composables. Colors come from LocalColors through getAnywhereTokens, and numbers shown to the
 * user are converted from ASCII digits to Persian ones before display.
 */
package anywhere.sheet

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import app.dictionary.ChipUi
import app.dictionary.EntryKind
import app.dictionary.ExerciseKind
import app.dictionary.LeitnerStatus
import app.dictionary.LexicalEntry
import app.dictionary.LexicalUi
import app.dictionary.SaveState
import app.dictionary.SentenceUi
import app.dictionary.WriteUi
import expo.modules.viwaanywhere.AnswerState
import expo.modules.viwaanywhere.AnywhereViewModel
import expo.modules.viwaanywhere.SaveAction
import expo.modules.viwaanywhere.TextProcessor
import expo.modules.viwaanywhere.UiAction
import expo.modules.viwaanywhere.WordEntryState
import java.util.Locale
import kotlinx.coroutines.delay


/**
 * A static local recomposes the whole subtree when its provided value changes; readers with no
 * provider get the light scheme.
 */
internal val LocalColors = staticCompositionLocalOf { ColorTokens.lightScheme }

/**
 * Ordered Leitner stages, each a box key paired with the Persian label shown under its bar.
 * LeitnerBox treats a stage's position in this list as progress, so reordering the entries changes
 * which bars count as done.
 */
private val statusLabels = listOf(
    "new"      to "جدید",
    "learning" to "در حال یادگیری",
    "review"   to "مرور",
    "mastered" to "مسلط",
)

/**
 * Top row of the sheet: the logo and brand name, the source title when one is given, then a
 * weight-1 spacer that pushes the open-in-app button and the round close button to the far end of
 * the row.
 */
@Composable
private fun Header(title: String?, onOpen: () -> Unit, onClose: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(
            start = PaddingTokens.sectionHeaderH,
            end = PaddingTokens.sectionHeaderH,
            bottom = PaddingTokens.sectionHeaderV,
        ),
        horizontalArrangement = Arrangement.spacedBy(PaddingTokens.sheetHeaderGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(AppIcons.Logo, contentDescription = null, modifier = Modifier.size(14.dp), tint = anywhereColors().accent)
            Text("ویوا", color = anywhereColors().accent, style = TextStyles.SheetTitle)
        }
        // A null title leaves out the source text entirely. A long title is cut to one line with
        // an ellipsis so it cannot push the buttons off the row.
        if (title != null) {
            Text("از $title", color = anywhereColors().textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis, style = TextStyles.BodyMutedSmall)
        }
        Spacer(Modifier.weight(1f))
        // Clip comes before clickable so the press ripple stays inside the rounded corners. The
        // small padding after it enlarges the touch area without moving the content.
        Row(
            modifier = Modifier.clip(RoundedCornerShape(8.dp))
                .clickable(role = Role.Button, onClick = onOpen)
                .padding(horizontal = 2.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("باز کردن در ویوا", color = anywhereColors().textPrimary, style = TextStyles.SheetTitle)
            Icon(AppIcons.OpenExternal, contentDescription = null, modifier = Modifier.size(13.dp), tint = anywhereColors().textPrimary)
        }
        Box(
            Modifier.size(SizeTokens.sheetIconBtn).clip(CircleShape)
                .background(anywhereColors().buttonBackground)
                .clickable(role = Role.Button, onClick = onClose),
            contentAlignment = Alignment.Center,
        ) {
            // Only the close icon has a content description. The logo and open-in-app icons are
            // decorative, and the text next to them names the action.
            Icon(AppIcons.Close, contentDescription = "بستن", modifier = Modifier.size(16.dp), tint = anywhereColors().textPrimary)
        }
    }
}

/** Display label for the given mode. */
private fun label(mode: ExerciseKind): String = when (mode) {
    // The when is used as an expression, so it must cover every ExerciseKind; adding a kind means
    // adding its label here, and WriteBody shows this label in the answer card header.
    ExerciseKind.Grammar    -> "چک گرامر"
    ExerciseKind.Improve    -> "نسخه\u200cی بهتر"
}

/** Pill-shaped tag; [tone] holds the text, background and border colors. */
@Composable
internal fun Tag(label: String, tone: Triple<Color, Color, Color>? = null) {
    // tone is all-or-nothing. When it is null, the primary text color, a transparent background
    // and the theme border are used together; when it is given, all three of its colors are used
    // as they are.
    val shape = CircleShape
    val style = TextStyles.TagLabel
    val color = tone?.first ?: anywhereColors().textPrimary
    val bg = tone?.second ?: Color.Transparent
    val borderColor = tone?.third ?: anywhereColors().border
    // Clipping before background and border keeps both on the pill shape, and the padding comes
    // last so it sits inside the border.
    Text(
        label,
        color      = color,
        style      = style,
        modifier   = Modifier
            .clip(shape)
            .background(bg)
            .border(1.dp, borderColor, shape)
            .padding(horizontal = 9.dp, vertical = 1.dp),
    )
}

// Members used here but declared elsewhere in this file:
//   private val statusLabels: List<Pair<*, String>>
//   private fun wordBlock(viewModel: AnywhereViewModel, state: LexicalUi)
//   private fun renderNoteCard(mascot: Mascot, title: String, body: String, flag: Boolean = ...)
//   private fun showMeaning(entry: LexicalEntry)
//   private fun aiWait(task: WriteTask? = ..., blocked: Boolean = ...)
//   private fun showExampleCard(entry: LexicalEntry, text: String)
//   private fun ExplainBlock(viewModel: AnywhereViewModel, state: LexicalUi)
//   private fun defaultAnywhereTokens(): AnywhereTokens
//   fun getAnywhereTokens(): AnywhereTokens
//   private fun persianDayLabel(days: Int?): String?


@Composable
internal fun LeitnerBox(
    status: LeitnerStatus,
) {
    // indexOfFirst returns -1 when status.box matches no key, and coerceAtLeast(0) turns that into
    // 0, so an unknown box highlights the first stage instead of none. For box "review" the index
    // is 2.
    val active = statusLabels.indexOfFirst { it.first == status.box }.coerceAtLeast(0)
    // The clip and the border use the same rounded shape, so the border follows the clipped
    // corners.
    Column(
        verticalArrangement = Arrangement.spacedBy(AnywhereSpacing.itemGap),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AnywhereShapes.radius))
            .background(getAnywhereTokens().surface)
            .border(1.dp, getAnywhereTokens().outline, RoundedCornerShape(AnywhereShapes.radius))
            .padding(AnywhereSpacing.cardPadding),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AnywhereSpacing.itemGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(getAnywhereTokens().iconBackground),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    AnywhereIcons.leitnerBox,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = getAnywhereTokens().iconTint,
                )
            }
            Text(
                "\u062a\u0648 \u062c\u0639\u0628\u0647\u200c\u06cc \u0644\u0627\u06cc\u062a\u0646\u0631\u062a \u0647\u0633\u062a",
                color = getAnywhereTokens().textPrimary,
                style = AnywhereTypography.title,
            )
            Spacer(Modifier.weight(1f))
            // persianDayLabel returns null when daysToReview is null, and in that case the
            // next-review caption is left out of the header row.
            val nextReview = persianDayLabel(status.daysToReview)
            if (nextReview != null) {
                Text(
                    "\u0645\u0631\u0648\u0631 \u0628\u0639\u062f\u06cc: " + nextReview,
                    color = getAnywhereTokens().onSurfaceVariant,
                    style = AnywhereTypography.caption,
                )
            }
        }
        // Each stage column gets an equal weight, so the four bars share the row width evenly
        // whatever the label lengths.
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            statusLabels.forEachIndexed { index, (_, label) ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.weight(1f),
                ) {
                    // Boxes before the current one count as done, the current one is highlighted.
                    val color = when {
                        // With active = 2, stages 0 and 1 take the success color, stage 2 the
                        // accent color and stage 3 the inactive color. The label under the active
                        // stage is also bold and uses the primary text color.
                        index < active -> getAnywhereTokens().success
                        index == active -> getAnywhereTokens().accent
                        else -> getAnywhereTokens().inactive
                    }
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(5.dp)
                            .clip(CircleShape)
                            .background(color),
                    )
                    Text(
                        label,
                        color = if (index == active) getAnywhereTokens().textPrimary else getAnywhereTokens().textSecondary,
                        textAlign = TextAlign.Center,
                        style = AnywhereTypography.caption.copy(
                            fontWeight = if (index == active) FontWeight.Bold else FontWeight.Normal,
                        ),
                    )
                }
            }
        }
    }
}

/**
 * Small clickable text. The default color is read from the tokens at call time, because default
 * parameter expressions of a composable run inside composition.
 */
@Composable
internal fun TextLink(
    text: String,
    color: Color = getAnywhereTokens().link,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Padding is applied after clickable, so the 6 dp margin is part of both the tap target and
    // the ripple area.
    Text(
        text,
        color = color,
        style = AnywhereTypography.link,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(6.dp),
    )
}

/**
 * Body for a single-word lookup. WordBlock always comes first. After it come either the meaning,
 * explanation and example when an entry exists, or a state message when it does not.
 */
@Composable
private fun LexicalBody(viewModel: AnywhereViewModel, state: LexicalUi) {
    WordBlock(viewModel, state)
    val entry = state.entry
    if (entry == null) {
        // Without an entry, aiBlocked picks what to show: a login card, or a paywall card whose
        // trailing true selects the accent style. For any other value, a thinking indicator
        // appears only while the view model reports loading.
        when (state.aiBlocked) {
            UiAction.Login -> ViwCard(
                Mascot.Wink,
                "\u0627\u06cc\u0646 \u06cc\u06a9\u06cc \u062a\u0648 \u062f\u06cc\u06a9\u0634\u0646\u0631\u06cc \u0646\u06cc\u0633\u062a",
                "\u0628\u0631\u0627\u06cc \u0645\u0639\u0646\u06cc\u200c\u0627\u0634 \u0627\u0632 \u0627\u0633\u062a\u0627\u062f \u0647\u0648\u0634\u0645\u0646\u062f\u060c \u0648\u0627\u0631\u062f \u0648\u06cc\u0648\u0627 \u0634\u0648.",
            )
            UiAction.Paywall -> ViwCard(
                Mascot.Sleepy,
                "\u0627\u0633\u062a\u0627\u062f \u0647\u0648\u0634\u0645\u0646\u062f \u0627\u0645\u0631\u0648\u0632 \u062d\u0633\u0627\u0628\u06cc \u06a9\u0627\u0631 \u06a9\u0631\u062f\u0647",
                "\u0627\u06cc\u0646 \u06cc\u06a9\u06cc \u062a\u0648 \u062f\u06cc\u06a9\u0634\u0646\u0631\u06cc \u0646\u06cc\u0633\u062a. \u0641\u0631\u062f\u0627 \u062f\u0648\u0628\u0627\u0631\u0647 \u0633\u0631\u062d\u0627\u0644\u0647\u061b \u0628\u0627 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0648\u06cc\u0698\u0647 \u0633\u0642\u0641\u06cc \u0646\u06cc\u0633\u062a.",
                true,
            )
            else -> if (viewModel.isLoading) {
                ViwThinking(SizeTokens.iconMedium.value)
            }
        }
        // Returning here keeps showMeaning and showExampleCard from being reached without an
        // entry, since both take a non-null LexicalEntry.
        return
    }

    // On screen the order is the meaning, then the explain section, then the example card built
    // for the headword.
    showMeaning(entry)
    ExplainBlock(viewModel, state)
    showExampleCard(entry, state.headword)
}


/**
 * Card with a mascot at the start and a title over a subtitle. selected swaps the surface
 * background and border for the accent pair, which the paywall and quota cards use.
 */
@Composable
internal fun ViwCard(kind: Mood, title: String, subtitle: String, selected: Boolean = false) {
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
        Viw(kind, SizeTokens.iconMedium.value)
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The title keeps the title style but takes the smaller font size of the label style.
            Text(
                text = title,
                color = getAnywhereTokens().textPrimary,
                style = TextStyles.title.copy(fontSize = TextStyles.label.fontSize)
            )
            Text(
                text = subtitle,
                color = getAnywhereTokens().onSurfaceVariant,
                style = TextStyles.caption
            )
        }
    }
}

@Composable
private fun ColumnScope._loginCard(viewModel: AnywhereViewModel, prompt: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier.weight(1f)
    ) {
        primaryButton(
            text = "جمله‌هایم را در لیتنر ذخیره کن",
            onClick = viewModel::onLoginTapped
        )
        Text(
            text = "کلمه‌هایت را در کلمه‌نگار مدیریت کن خیلی راحت!",
            style = TextStyles.small,
            color = anywhereTokens().chipCheck(),
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
/**
 * Footer for a word lookup. With no entry, aiBlocked chooses between a login button, a paywall
 * button and a disabled add button. With an entry, the save state chooses what appears.
 */
@Composable
private fun ColumnScope.LexicalFooter(viewModel: AnywhereViewModel, lexicalUi: LexicalUi) {
    val icons = AppIcons
    if (lexicalUi.entry == null && lexicalUi.aiBlocked == UiAction.Login) {
        primaryButton(
            text = "ورود به ویوا",
            onClick = viewModel::onLoginTapped
        )
    } else if (lexicalUi.entry == null && lexicalUi.aiBlocked == UiAction.Paywall) {
        val icon = icons.premium
        primaryButton(
            text = "دیدن اشتراک ویژه",
            icon = icon,
            onClick = viewModel::onPaywallTapped
        )
    } else if (lexicalUi.entry == null) {
        // This branch covers a missing entry whose aiBlocked is neither Login nor Paywall. The add
        // button is drawn at reduced opacity with clicks disabled and an empty handler, so nothing
        // can be saved from here.
        val icon = icons.add
        primaryButton(
            text = "افزودن به جعبه لایتنر",
            enabled = false ,
            icon = icon,
            onClick = { }
        )
    } else {
        val stage = lexicalUi.save
        // LoginRequired shows the login card with the headword, and Saved shows the Leitner
        // progress for the saved status. Every other stage falls through to the add button, which
        // shows a spinner and ignores clicks while the stage is Saving.
        when {
            stage == SaveAction.LoginRequired -> LoginCard(viewModel, lexicalUi.headword)
            else-> {
                (stage as? SaveAction.Saved)?.let { success ->
                    LeitnerBox(status = success.status)
                } ?: run {
                    // A save error, when present, is shown as a centered caption above the add
                    // button, and the same enabled button can be tapped again.
                    val actionable = lexicalUi.saveError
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
                    primaryButton(
                        text = "افزودن به جعبه لایتنر",
                        icon = icon,
                        loading = stage == SaveAction.Saving,
                        onClick =  viewModel::onSaveTapped
                    )
                }
            }
        }
    }
}
/**
 * Word header area, laid out left to right even inside the right-to-left sheet. The first FlowRow
 * wraps the row items built from the ui. The second wraps the note items for the entry, which may
 * be null.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun WordBlock(viewModel: AnywhereViewModel, lexicalUi: LexicalUi) {
    val entry = lexicalUi.entry
    Ltr {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(Spacing.spacing8),
            horizontalAlignment = Alignment.Start
        ) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(Spacing.spacing12),
                verticalArrangement = Arrangement.Center,
            ) { WordBlockRows(lexicalUi, viewModel).invoke(this) }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(Spacing.spacing6),
                verticalArrangement = Arrangement.spacedBy(SheetSpacing.gap),
            ) { WordBlockNotes(entry).invoke(this) }
        }
    }
}


/**
 * Current color scheme from LocalColors; outside any provider this is the light scheme given as
 * the local's default.
 */
@Composable
fun getAnywhereTokens(): SheetColors {
    return LocalColors.current
}


/**
 * Body for the writing exercises. The text style follows writeUi.persian, and the answer state
 * picks the layout.
 */
@Composable
private fun WriteBody(viewModel: AnywhereViewModel, writeUi: WriteUi) {
    val textStyle = if (writeUi.persian) {
      SheetTypography.rtlText
    } else {
      SheetTypography.ltrText
    }
    val state = writeUi.state
    // While loading, the user's own text stays visible. The thinking indicator appears only while
    // viewModel.isLoading is also true, and it receives the task and the persian flag.
    if (state == AnswerState.Loading) {
      ownText(writeUi, textStyle, false)
      if (viewModel.isLoading) {
        ViwThinking(SizeTokens.iconMedium.value, kind = writeUi.task, alternate = writeUi.persian)
      }
    } else if (state is AnswerState.Ready) {
      val answer = state.answer
      // An unchanged answer means there was nothing to change. A cheer moment is shown with a
      // title and subtitle chosen by whether the task is Grammar, followed by the user's text. The
      // early return skips the answer card and the notes.
      if (answer.unchanged) {
        val kind = writeUi.task
        val grammar = ExerciseKind.Grammar
        val title = if (kind == grammar)
          "\u0647\u06cc\u0686 \u063a\u0644\u0637\u06cc \u067e\u06cc\u062f\u0627 \u0646\u06a9\u0631\u062f\u0645!"
        else
          "\u0647\u0645\u06cc\u0646\u200c\u062c\u0648\u0631\u06cc \u0647\u0645 \u0639\u0627\u0644\u06cc\u0647!"
        Moment(
          Mood.Cheer, SizeTokens.thumbnailHeight.value, title,
          if (writeUi.task == grammar)
            "\u0645\u062a\u0646\u062a \u062f\u0631\u0633\u062a\u0647\u060c \u0628\u0627 \u062e\u06cc\u0627\u0644 \u0631\u0627\u062d\u062a \u0628\u0641\u0631\u0633\u062a\u0634."
          else
            "\u0686\u06cc\u0632\u06cc \u067e\u06cc\u062f\u0627 \u0646\u06a9\u0631\u062f\u0645 \u06a9\u0647 \u0628\u0647\u062a\u0631\u0634 \u06a9\u0646\u0647.",
        )
        ownText(writeUi, textStyle, false)
        return
      }
      // Inside the card, the header row keeps the sheet's direction. The answer content below it
      // is laid out right to left for Persian text and left to right otherwise.
      Card(true) {
          // Header row: emoji next to the exercise name
          Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Viw(Mood.Happy, SizeTokens.iconTiny.value, headOnly = true)
            Text(label(writeUi.task), color = getAnywhereTokens().gold, style = TextStyles.caption)
          }
          CompositionLocalProvider(LocalLayoutDirection provides if (writeUi.persian) LayoutDirection.Rtl else LayoutDirection.Ltr) {
            WriteBodyContent(state, answer, textStyle, writeUi).invoke()
          }
      }
      // Notes get a heading that differs between grammar and other tasks, then one note card each.
      // With no notes, neither the heading nor any card appears.
      if (answer.notes.isNotEmpty()) {
        val heading = if (writeUi.task == ExerciseKind.Grammar)
          "\u0686\u06cc \u062f\u0631\u0633\u062a \u0634\u062f"
        else
          "\u0686\u0631\u0627 \u0627\u06cc\u0646\u200c\u062c\u0648\u0631\u06cc \u0628\u0647\u062a\u0631\u0647"
        Text(heading, color = getAnywhereTokens().textSecondary, style = TextStyles.caption)
        for (note in answer.notes) {
          NoteCardContent(note).draw()
        }
      }
      // Only the improve task repeats the user's own text below the notes; the grammar task ends
      // with the card and its notes.
      if (writeUi.task == ExerciseKind.Improve) {
        ownText(writeUi, textStyle, true)
      }
    } else if (state == AnswerState.TooLong) {
      // The limit shown to the user is the number 700 converted to Persian digits. It is display
      // text only and is not checked against the input here.
      Moment(
        Mood.Sleepy, SizeTokens.thumbnailHeight.value,
        "\u0627\u06cc\u0646 \u0645\u062a\u0646 \u0628\u0631\u0627\u06cc \u0648\u06cc\u0648 \u0632\u06cc\u0627\u062f\u06cc \u0628\u0644\u0646\u062f\u0647",
        "\u062a\u0627 \u062d\u062f\u0648\u062f \u06cc\u0647 \u067e\u0627\u0631\u0627\u06af\u0631\u0627\u0641 (" +
          toPersianDigits(700) +
          " \u062d\u0631\u0641) \u0631\u0648 \u0628\u0631\u0631\u0633\u06cc \u0645\u06cc\u200c\u06a9\u0646\u0647. \u06cc\u0647 \u062a\u06cc\u06a9\u0647\u200c\u0634 \u0631\u0648 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646.",
      )
    } else if (state == AnswerState.Quota) {
      // Quota keeps the user's text visible and adds the highlighted card. The matching footer
      // branch offers the paywall button.
      ownText(writeUi, textStyle, true)
      ViwCard(
        EmojiKind.Sleepy,
        "\u0627\u0633\u062a\u0627\u062f \u0647\u0648\u0634\u0645\u0646\u062f \u0627\u0645\u0631\u0648\u0632 \u062d\u0633\u0627\u0628\u06cc \u06a9\u0627\u0631 \u06a9\u0631\u062f\u0647",
        "\u0641\u0631\u062f\u0627 \u062f\u0648\u0628\u0627\u0631\u0647 \u0633\u0631\u062d\u0627\u0644\u0647. \u0628\u0627 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0648\u06cc\u0698\u0647 \u0633\u0642\u0641\u06cc \u062f\u0631 \u06a9\u0627\u0631 \u0646\u06cc\u0633\u062a.",
        true,
      )
    } else {
      // The branches above cover Idle, Ready, TooLong and LimitReached, so this path accepts only
      // LoginRequired.
      ownText(writeUi, textStyle, true)
      // The card title depends on whether the task is Grammar. selected is false, so this card
      // uses the plain surface colors.
      ViwCard(
        EmojiKind.Wink,
        if (writeUi.task == ExerciseKind.Grammar)
          "\u0628\u0631\u0627\u06cc \u0686\u06a9 \u06af\u0631\u0627\u0645\u0631 \u0648\u0627\u0631\u062f \u0634\u0648"
        else
          "\u0628\u0631\u0627\u06cc \u0628\u0647\u062a\u0631 \u06a9\u0631\u062f\u0646 \u0645\u062a\u0646 \u0648\u0627\u0631\u062f \u0634\u0648",
        "\u0627\u0633\u062a\u0627\u062f \u0647\u0648\u0634\u0645\u0646\u062f \u0628\u0631\u0627\u06cc \u062d\u0633\u0627\u0628\u200c\u0647\u0627\u06cc \u0648\u06cc\u0648\u0627 \u06a9\u0627\u0631 \u0645\u06cc\u200c\u06a9\u0646\u0647.",
        false,
      )
    }
}

/**
 * Login prompt used when saving needs an account. A non-null phrase is placed inside the subtitle
 * text; otherwise a generic subtitle is used. The login button calls onLoginTapped, and the
 * centered link below it calls cancelPendingSave.
 */
@Composable
private fun ColumnScope.LoginCard(viewModel: AnywhereViewModel, phrase: String?) {
    ViwCard(
      EmojiKind.Wink,
      "\u0628\u0631\u0627\u06cc \u0630\u062e\u06cc\u0631\u0647 \u0648\u0627\u0631\u062f \u0634\u0648",
      if (phrase != null)
        "\u0628\u0639\u062f \u0627\u0632 \u0648\u0631\u0648\u062f\u060c " + phrase +
          " \u062e\u0648\u062f\u0634 \u0628\u0647 \u0644\u0627\u06cc\u062a\u0646\u0631\u062a \u0627\u0636\u0627\u0641\u0647 \u0645\u06cc\u200c\u0634\u0647."
      else
        "\u0628\u0639\u062f \u0627\u0632 \u0648\u0631\u0648\u062f\u060c \u062e\u0648\u062f\u0634 \u0628\u0647 \u0644\u0627\u06cc\u062a\u0646\u0631\u062a \u0627\u0636\u0627\u0641\u0647 \u0645\u06cc\u200c\u0634\u0647.",
      false,
    )
    primaryButton("\u0648\u0631\u0648\u062f \u0628\u0647 \u0648\u06cc\u0648\u0627", onClick = viewModel::onLoginTapped)
    TextLink("\u0628\u0639\u062f\u0627\u064b", modifier = Modifier.align(Alignment.CenterHorizontally), onClick = viewModel::cancelPendingSave)
}


/**
 * Footer buttons for the writing exercises, chosen by the answer state in writeUi.
 */
@Composable
private fun ColumnScope.WriteFooter(
  viewModel: AnywhereViewModel,
  state: WriteUi,
  onClose: () -> Unit,
) {
  when (val answer = state.state) {
    is AnswerState.Ready -> {
      // An unchanged answer needs only a close button. Returning before the LaunchedEffect means
      // the auto-close timer is never started for it.
      if (answer.answer.unchanged) {
        outlineButton("\u0639\u0627\u0644\u06cc\u060c \u0628\u0633\u062a\u0646", onClose)
        return
      }
      // Closes the sheet shortly after the answer has been copied.
      LaunchedEffect(state.copied) {
        // Keying the effect on copied restarts it on each change. When copied turns true, the
        // sheet closes after 900 ms. If copied changes before then, the running delay is cancelled
        // along with the old effect.
        if (state.copied) {
          delay(900)
          onClose()
        }
      }
      // With canReplace, replace is the main action and copy the secondary one. Otherwise copy is
      // the only action, and its label and icon switch to the copied variant once copied is true.
      if (state.canReplace) {
        primaryButton(
          "\u062c\u0627\u06cc\u06af\u0632\u06cc\u0646 \u06a9\u0646",
          SheetIcons.Check,
          onClick = viewModel::onReplaceTapped,
        )
        outlineButton(
          if (state.copied) "\u06a9\u067e\u06cc \u0634\u062f" else "\u06a9\u067e\u06cc",
          viewModel::onCopyWrite,
        )
      } else {
        primaryButton(
          if (!state.copied) "\u06a9\u067e\u06cc \u0645\u062a\u0646" else "\u06a9\u067e\u06cc \u0634\u062f",
          if (state.copied) SheetIcons.Check else SheetIcons.Copy,
          onClick = viewModel::onCopyWrite,
        )
      }
    }
    // Quota leads to the paywall handler and SignedOut to the login handler. TooLong offers only a
    // close button, and Loading adds nothing.
    AnswerState.Quota -> primaryButton(
      "\u062f\u06cc\u062f\u0646 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0648\u06cc\u0698\u0647",
      SheetIcons.Premium,
      onClick = viewModel::onPaywallTapped,
    )
    AnswerState.SignedOut -> primaryButton(
      "\u0648\u0631\u0648\u062f \u0628\u0647 \u0648\u06cc\u0648\u0627",
      onClick = viewModel::onLoginTapped,
    )
    AnswerState.TooLong -> outlineButton("\u0628\u0627\u0634\u0647", onClose)
    AnswerState.Loading -> {}
  }
}

// Forces a left-to-right layout for its content.
@Composable
internal fun Ltr(
  content: @Composable () -> Unit,
) {
  // The Ltr override reaches only content and what it composes; the sheet around it keeps its own
  // direction.
  CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
    content()
  }
}

@Composable
private fun showMeaning(
  entry: LexicalEntry,
) {
  // Shows the main meaning in the large Persian style and, when alternatives exist, one extra line
  // with them joined by a spaced bullet. For alts ["a", "b"] the line reads "a   •   b".
  Column(verticalArrangement = Arrangement.spacedBy(SheetSpacing.small)) {
    val primary = entry.main
    Text(
      text = primary,
      color = getAnywhereTokens().onSurface,
      style = PersianTypography.bodyLarge,
    )

    val alts = entry.alts
    if (alts.isNotEmpty()) {
      val joined = alts.joinToString("   •   ")
      Text(
        text = joined,
        color = sheetColors().secondaryText,
        style = TextStyles.body,
      )
    }
  }
}

@Composable
private fun Moment(
  kind: Mood,
  iconSize: Float,
  title: String,
  subtitle: String?,
  content: @Composable () -> Unit = {},
) {
  // Centered illustration with a title, an optional subtitle and an optional trailing slot. A null
  // subtitle adds no gap, since spacedBy only separates children that are placed, and content
  // defaults to nothing.
  Column(
    modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.spacedBy(SheetSpacing.medium),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Viw(kind, iconSize)
    Text(
      text = title,
      color = getAnywhereTokens().onSurface,
      textAlign = TextAlign.Center,
      style = PersianTypography.titleMedium,
    )
    if (subtitle != null) {
      Text(
        text = subtitle,
        color = getAnywhereTokens().textSecondary,
        textAlign = TextAlign.Center,
        style = PersianTypography.bodySmall,
      )
    }
    content()
  }
}


/**
 * Chip for a detected phrase, with its save button. Colors come from sheetColorsFor by phrase
 * kind, and kinds it does not map get the sheet's default chip colors.
 */
@Composable
internal fun phraseChip(
    chip: ChipUi,
    status: Boolean = true,
    onClick: () -> Unit
) {
    // Kind-specific colors; each one falls back to the sheet's default chip color
    val colors = sheetColorsFor(chip.phrase.kind, anywhereTokens())
    val content = colors?.first ?: anywhereTokens().phraseChipText()
    val container = colors?.second ?: anywhereTokens().phraseChip()
    val stroke = colors?.third ?: anywhereTokens().chipStroke()

    // The width is capped at 300 dp. The text column uses weight with fill = false, so long text
    // wraps within the space left after the add button instead of pushing the button out.
    Row(
        modifier = Modifier
            .widthIn(max = 300.dp)
            .clip(RoundedCornerShape(AnywhereRadii.chip))
            .background(container)
            .border(1.dp, stroke, RoundedCornerShape(AnywhereRadii.chip))
            .padding(start = 10.dp, top = 5.dp, end = 6.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(AnywhereSpacing.chipGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f, fill = false)) {
            // The English phrase is forced left to right, while the Persian meaning below it keeps
            // the sheet's direction.
            Ltr {
                Text(
                    text = chip.phrase.text,
                    style = AnywhereTypography.chipText,
                    color = content,
                )
            }

            // status only decides whether the meaning line appears; the save state given to
            // addButton comes from chip.status.
            if (status) {
                Text(
                    text = chip.phrase.meaningFa,
                    style = AnywhereTypography.chipDetail,
                    color = getAnywhereTokens().textSecondary,
                )
            }
        }

        addButton(saveState = chip.status, onAdd = onClick)
    }
}

/**
 * Full-width button with a fixed height. A disabled button is drawn at 40% opacity. Clicks are off
 * both when it is disabled and while loading, so a save in progress cannot be triggered again.
 */
@Composable
internal fun primaryButton(
    text: String,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(AnywhereSizes.buttonHeight)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(RoundedCornerShape(AnywhereRadii.button))
            .background(anywhereTokens().primary())
            .clickable(
                enabled = enabled && !loading,
                role = Role.Button,
                onClick = onClick,
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Loading replaces the icon and label with a small spinner, so the button keeps its size
        // but shows no text.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = anywhereTokens().onPrimary(),
                strokeWidth = 2.dp,
            )
        } else {
            // The 8 dp spacer follows only an icon, so a button without an icon has its label
            // centered on its own.
            if (icon != null) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = anywhereTokens().onPrimary(),
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(8.dp))
            }
            Text(
                text = text,
                style = AnywhereTypography.button,
                color = anywhereTokens().onPrimary(),
            )
        }
    }
}


/** بخش توضیح استاد هوشمند را بر اساس وضعیت توضیح نمایش می‌دهد. */
@Composable
private fun ExplainBlock(viewModel: AnywhereViewModel, s: LexicalUi) {
    // Each explain state maps to one view. Idle shows nothing, and Available shows a tappable
    // prompt. Loading shows a spinner, Login and Paywall show cards with links, and NoAnswer shows
    // a retry link. Result shows a card with the explanation.
    when (val r = s.explain) {
        UiAction.Idle -> Unit
        UiAction.Available -> Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable(role = Role.Button, onClick = viewModel::onExplainTapped)
                .padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                AppIcons.spark,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = getAnywhereTokens().gold,
            )
            Text(
                "توضیح بیشتر با استاد هوشمند",
                color = getAnywhereTokens().accent,
                style = TextStyles.label,
            )
            Icon(
                AppIcons.chevron,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = getAnywhereTokens().gold,
            )
        }
        // The spinner appears only while the view model also reports loading; otherwise this state
        // draws nothing.
        UiAction.Loading -> if (viewModel.isLoading) {
            ViwThinking(SizeTokens.iconMedium.value)
        }
        UiAction.Login -> Column(verticalArrangement = Arrangement.spacedBy(PaddingTokens.section)) {
            ViwCard(
                Mood.Wink,
                "برای توضیح استاد هوشمند وارد شو",
                "استاد هوشمند برای حساب‌های ویوا کار می‌کنه.",
            )
            TextLink("ورود به ویوا", getAnywhereTokens().gold, onClick = viewModel::onLoginTapped)
        }
        UiAction.Paywall -> Column(verticalArrangement = Arrangement.spacedBy(PaddingTokens.section)) {
            ViwCard(
                Mood.Sleepy,
                "استاد هوشمند امروز حسابی کار کرده",
                "فردا دوباره سرحاله. با اشتراک ویژه سقفی در کار نیست.",
                true,
            )
            TextLink("دیدن اشتراک ویژه", getAnywhereTokens().gold, onClick = viewModel::onPaywallTapped)
        }
        // The retry link calls the same onExplainTapped handler as the Available prompt.
        UiAction.NoAnswer -> TextLink(
            "جواب نیامد. دوباره امتحان کنیم؟",
            getAnywhereTokens().gold,
            onClick = viewModel::onExplainTapped,
        )
        is UiAction.Result -> Card {
            showDivider()
            Text(
                r.text,
                style = PersianTypography.bodyMedium,
                color = getAnywhereTokens().textPrimary,
            )
            // Related meanings are joined with the Persian comma into one line, and the line is
            // skipped when the list is empty.
            if (r.related.isNotEmpty()) {
                Text(
                    "معانی دیگر: ${r.related.joinToString("، ")}",
                    style = TextStyles.bodySmall,
                    color = getAnywhereTokens().textSecondary,
                )
            }
            // The optional note goes in a tinted rounded box and is laid out left to right.
            r.note?.let { note ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(RadiusTokens.medium))
                        .background(getAnywhereTokens().surfaceHigh)
                        .padding(horizontal = PaddingTokens.medium, vertical = PaddingTokens.small),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Ltr {
                        Text(
                            note,
                            style = TextStyles.bodySmall,
                            color = getAnywhereTokens().textSecondary,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Footer for a sentence selection. While loading, LoadingFooter replaces everything and the early
 * return ends the footer there. Otherwise an optional message is shown above a button chosen by
 * the footer action.
 */
@Composable
private fun ColumnScope.SentenceFooter(viewModel: AnywhereViewModel, sentence: SentenceUi) {
    if (sentence.isLoading) {
        LoadingFooter(viewModel, null)
        return
    }
    // The message appears whenever it is non-null, above whatever button the action produces.
    // hasFooter counts a message alone as reason enough to draw the footer.
    sentence.message?.let { message ->
        Text(
            message,
            Modifier.fillMaxWidth(),
            color = getAnywhereTokens().textSecondary,
            textAlign = TextAlign.Center,
            style = SheetTypography.footnote,
        )
    }
    when (val action = sentence.action) {
        is FooterAction.SaveAll -> {
            // Only offered while some chip is still idle and unsaved.
            if (action.chips.any { it.status == SaveState.Idle && !it.own }) {
                // The test just above must stay in line with hasFooter, which applies the same
                // check to decide whether the footer is drawn at all. loading follows
                // action.saving, so save-all cannot be tapped again during a save.
                primaryButton(
                    text = "\u0630\u062e\u06cc\u0631\u0647\u200c\u06cc \u0647\u0645\u0647\u200c\u06cc \u0639\u0628\u0627\u0631\u062a\u200c\u0647\u0627",
                    icon = SheetIcons.saveAll,
                    loading = action.saving,
                    onClick = viewModel::onSaveAll,
                )
            }
        }
        is FooterAction.Paywall -> primaryButton(
            text = "\u062f\u06cc\u062f\u0646 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0648\u06cc\u0698\u0647",
            icon = SheetIcons.premium,
            onClick = viewModel::onPaywallTapped,
        )
        FooterAction.Login -> primaryButton(
            text = "\u0648\u0631\u0648\u062f \u0628\u0647 \u0648\u06cc\u0648\u0627",
            onClick = viewModel::onLoginTapped,
        )
        FooterAction.None -> {}
    }
}

// Replaces ASCII digits with Extended Arabic-Indic (Persian) digits.
private fun toPersianDigits(value: Int): String =
    value.toString().map { character ->
        if (character.code in 48..57) (character.code + 1728).toChar() else character
    }.joinToString("")

/**
 * Footer container with a 1 dp line drawn along its top edge and its children spaced by the small
 * padding token.
 */
@Composable
private fun Footer(content: @Composable ColumnScope.() -> Unit) {
    // Read the colour here because sheetColors() is composable, and the drawBehind lambda runs
    // outside composition, where it cannot be called.
    val dividerColor = sheetColors().divider
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind {
                // Thin divider along the top edge.
                drawLine(
                    color = dividerColor,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, 0f),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            .padding(
                start = SheetSpacing.edge,
                top = Spacing.spacing12,
                end = Spacing.spacing16,
                bottom = SheetSpacing.edge,
            ),
        verticalArrangement = Arrangement.spacedBy(PaddingTokens.small),
        content = content,
    )
}

// Whether the current sheet state has anything to show in the footer.
private fun hasFooter(state: WordEntryState): Boolean {
    // For a sentence, loading or a message always means a footer. Otherwise None gives no footer,
    // and SaveAll gives one only when some chip is idle and not own. Any other action gives one.
    // This mirrors SentenceFooter.
    if (state is WordEntryState.Sentence) {
        val sentence = state.ui
        if (!sentence.isLoading && sentence.message == null) {
            val action = sentence.action
            if (action != FooterAction.None) {
                if (action !is FooterAction.SaveAll) {
                    return true
                }
                return action.chips.any { it.status == SaveState.Idle && !it.own }
            }
            return false
        }
        return true
    }
    // A lexical state has a footer when there is an entry or a blocking reason. With neither,
    // LexicalFooter would show only the disabled add button, so it is left out.
    if (state is WordEntryState.Lexical) {
        return state.ui.entry != null || state.ui.aiBlocked != null
    }
    // Every other state, including Write, FreeLimit, NotEnglish and Failed, is treated as having a
    // footer.
    return true
}


/**
 * Full sheet layout: a drag handle, then nothing for Blank and a saved moment for Saved. Every
 * other state gets the header, a scrollable body and, when hasFooter agrees, a footer.
 */
@Composable
internal fun ColumnScope.SheetContent(
    vm: AnywhereViewModel,
    state: WordEntryState,
    title: String?,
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

    // The drag handle is drawn before this when, so even a Blank sheet shows it.
    when (state) {
        WordEntryState.Blank -> Unit

        is WordEntryState.Saved -> SavedMoment(vm, state, onClose)

        else -> {
            // The header's open button is wired to onOpenAppTapped and its close button to this
            // sheet's onClose.
            Header(title, vm::onOpenAppTapped, onClose)

            // weight(1f, fill = false) lets the scrollable body take only the height it needs.
            // When its content is taller than the space the header and footer leave, it shrinks
            // and scrolls.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(
                        start = AnywhereTokens.SheetPad,
                        top = SheetSpacing.top,
                        end = SheetSpacing.edge,
                        bottom = AnywhereTokens.SheetPad,
                    ),
                verticalArrangement = Arrangement.spacedBy(AnywhereTokens.CardGap),
            ) {
                when (state) {
                    is WordEntryState.Lexical -> LexicalBody(vm, state.ui)

                    is WordEntryState.Sentence -> SentenceBody(vm, state.ui)

                    is WordEntryState.Write -> WriteBody(vm, state.ui)

                    // Both numbers in this message come from toPersianDigits(5), which shifts '5'
                    // (code 53) by 1728 to code 1781, the matching Extended Arabic-Indic digit;
                    // non-digit characters pass through unchanged.
                    WordEntryState.FreeLimit -> Moment(
                        kind = Mood.Sleepy,
                        iconSize = SizeTokens.thumbnailHeight.value,
                        title = "${toPersianDigits(5)} کلمه\u200cی رایگان امروزت تموم شد",
                        subtitle = "فردا دوباره ${toPersianDigits(5)} تا داری. با اشتراک ویژه، ویو روی ویدیوها بی\u200cمحدوده.",
                    )

                    is WordEntryState.NotEnglish -> Moment(
                        kind = Mood.Idle,
                        iconSize = 72f,
                        title = "فقط متن انگلیسی پشتیبانی می\u200cشود",
                        subtitle = null,
                    ) { WordEcho("«${state.echo}»", shaking = false) }

                    is WordEntryState.Failed -> Moment(
                        kind = Mood.Sad,
                        iconSize = SizeTokens.thumbnailHeight.value,
                        title = if (state.offline) "اینترنت قطع شد" else "یه مشکلی پیش اومد",
                        subtitle = "اوه، نشد! بیا دوباره امتحان کنیم.",
                    ) { WordEcho(state.echo, shaking = true) }

                    else -> Unit
                }

                // The free-words note is added only for word and sentence lookups, and only when
                // freeWordsLeft is not null.
                if (state is WordEntryState.Lexical || state is WordEntryState.Sentence) {
                    vm.freeWordsLeft?.let { left ->
                        FreeWordsNote(left, vm::onPaywallTapped)
                    }
                }
            }

            // hasFooter is checked first, so a state with nothing to offer gets no divider line
            // and no empty padded area.
            if (hasFooter(state)) {
                Footer {
                    when (state) {
                        is WordEntryState.Lexical -> LexicalFooter(vm, state.ui)

                        is WordEntryState.Sentence -> SentenceFooter(vm, state.ui)

                        is WordEntryState.Write -> WriteFooter(vm, state.ui, onClose)

                        // FreeLimit gets two buttons: the paywall as the main action and a plain
                        // close.
                        WordEntryState.FreeLimit -> {
                            primaryButton("دیدن اشتراک ویژه", AppIcons.crown, onClick = vm::onPaywallTapped)
                            outlineButton("باشه، فردا", onClose)
                        }

                        is WordEntryState.NotEnglish -> outlineButton("بستن", onClose)

                        is WordEntryState.Failed ->
                            primaryButton("تلاش دوباره", AppIcons.retry, onClick = vm::onRetry)

                        else -> Unit
                    }
                }
            }
        }
    }
}

/**
 * Returns the text with the first occurrence of the word, or of a longer form built on its stem,
 * drawn bold in the accent color.
 */
@Composable
internal fun highlighted(text: String, word: String): AnnotatedString {
    val accent = getAnywhereTokens().accent
    val lower = word.lowercase(Locale.ROOT)
    // longer single words drop their last letter so inflected forms still match
    val stem = if (lower.length > 4 && !lower.contains(' ')) lower.dropLast(1) else lower
    // For "running" (longer than four letters, no space) the stem is "runnin", so \brunnin[a-z]*
    // matches "running" and, with IGNORE_CASE, "Running". "cats" and "take off" are used whole.
    // Regex.escape keeps symbols in the word literal, and find styles only the first match.
    val match = Regex("\\b" + Regex.escape(stem) + "[a-z]*", RegexOption.IGNORE_CASE).find(text)
    return buildAnnotatedString {
        if (match == null) {
            append(text)
        } else {
            // The text is split around the match range. range.last is inclusive, so the remainder
            // starts at range.last + 1. With no match, the text is appended unstyled.
            append(text.substring(0, match.range.first))
            withStyle(SpanStyle(color = accent, fontWeight = FontWeight.Bold)) {
                append(match.value)
            }
            append(text.substring(match.range.last + 1))
        }
    }
}

/**
 * Maps three phrase kinds to text, container and outline colors. Any other kind, or null, returns
 * null so callers such as phraseChip fall back to their defaults.
 */
internal fun sheetColorsFor(kind: EntryKind?, colors: ViwaPopupColors): Triple<Color, Color, Color>? =
    when (kind) {
        EntryKind.Phrasal -> Triple(colors.phrasal, colors.phrasalContainer, colors.phrasalOutline)
        EntryKind.Collocation -> Triple(colors.collocation, colors.collocationContainer, colors.collocationOutline)
        EntryKind.Idiom -> Triple(colors.idiom, colors.idiomContainer, colors.idiomOutline)
        else -> null
    }

@Composable
private fun FreeWordsNote(count: Int, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A count of zero, or anything below it, shows the last-free-word message instead of a
        // number.
        val text = if (count > 0) {
            "${toPersianDigits(count)} کلمه\u200cی رایگان دیگه برای امروز"
        } else {
            "این آخرین کلمه\u200cی رایگان امروز بود"
        }
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = getAnywhereTokens().textSubtle,
            style = AnywhereTypography.caption,
        )
        // The link overrides the default link color with the accent color and hands taps straight
        // to onClick.
        TextLink("بی\u200cمحدود با ویژه", getAnywhereTokens().accent, onClick = onClick)
    }
}

// Placeholder block whose opacity pulses while content is loading.
@Composable
internal fun drawSkeleton(width: Float, height: Dp) {
    // Opacity runs from 0.5 to 1 over 1100 ms and then back, so one full pulse takes 2200 ms and
    // repeats while the block stays composed.
    val transition = rememberInfiniteTransition(label = "skeleton")
    val alpha by transition.animateFloat(
        initialValue = 0.5f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 1100), RepeatMode.Reverse),
        label = "pulse"
    )
    // width is a fraction of the available width, so 0.6f draws a block 60% as wide as its parent.
    Box(
        Modifier
            .fillMaxWidth(width)
            .height(height)
            .alpha(alpha)
            .clip(RoundedCornerShape(SheetDimens.cornerRadius))
            .background(anywhereColors().skeleton)
    )
}

/**
 * English type names for the three phrase kinds; other kinds and null give null, so callers can
 * leave the label out.
 */
internal fun typeLabel(kind: EntryKind?): String? {
    return when (kind) {
        EntryKind.Idiom -> "idiom"
        EntryKind.Phrasal -> "phrasal verb"
        EntryKind.Collocation -> "collocation"
        else -> { null }
    }
}

/**
 * Day count to a Persian phrase. null gives null, and 0, 1 and 2 get fixed words. Any other value,
 * negatives included, becomes the number in Eastern digits from TextProcessor.toEasternDigits
 * followed by a suffix.
 */
private fun persianDayLabel(integer: Int?): String? {
    return when (integer) {
        null -> null
        0 -> "امروز"
        1 -> "فردا"
        2 -> "پس\u200cفردا"
        else -> "${TextProcessor.toEasternDigits(integer)} روز دیگه"
    }
}
