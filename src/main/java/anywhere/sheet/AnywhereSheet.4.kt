package anywhere.sheet

import D.c_2
import D.j0_2
import D.n0_2
import L.J_2
import O.H_2
import O.e1_2
import O.h_2
import O.j2_2
import O.m_2
import O.w_2
import b0.e_2
import b0.k_2
import expo.modules.viwaanywhere.AnswerState
import expo.modules.viwaanywhere.AnywhereViewModel
import kotlin.jvm.functions.Function0
import app.dictionary.ExerciseKind
import app.dictionary.WriteUi
import z0.g_2

private val LocalAnywhereTokens = H_2.j { defaultAnywhereTokens() }

private fun WriteBody(viewModel: AnywhereViewModel, writeUi: WriteUi, parentComposer: m_2, changed: Int) {
  var flags = changed
  val composer = parentComposer.h(95784370)
  if ((changed and 6) == 0) {
    flags = (if (composer.F(viewModel)) 4 else 2) or changed
  }
  // Bit 0x40 of changed decides whether writeUi is checked with T or F; the result sets 32 or 16
  // in writeUi's slot, while viewModel's slot above gets 4 or 2.
  val dirty = if ((changed and 0x30) == 0) {
    flags or (if (if ((changed and 0x40) == 0) composer.T(writeUi) else composer.F(writeUi)) 32 else 16)
  } else {
    flags
  }
  // Skips the body only when composer.i() is true and the masked bits equal 0x12: 0x13 keeps bits
  // 0x10, 0x02 and 0x01, so 0x10 and 0x02 must be set and 0x01 clear.
  if ((dirty and 0x13) == 18 && composer.i()) {
    composer.M()
  } else {
    if (w_2.L()) {
      w_2.U(95784370, dirty, -1, "expo.modules.viwaanywhere.ui.WriteBody (AnywhereSheet.kt:992)")
    }
    val textStyle = if (writeUi.isRtl) {
      SheetTypography.rtlText
    } else {
      SheetTypography.ltrText
    }
    val state = writeUi.state
    if (state == AnswerState.Idle) {
      composer.U(1654103995)
      // Moves writeUi's bits down into the first slot and sets 0x180. For example, dirty 0x20
      // gives 0x20 shr 3 = 4, then 4 and 0xe = 4, then 4 or 0x180 = 0x184.
      ownText(writeUi, textStyle, false, composer, (dirty shr 3) and 0xe or 0x180)
      // The waiting indicator is added under the text only while viewModel.isWaitingForAi is true.
      if (viewModel.isWaitingForAi) {
        aiWait(writeUi.kind, writeUi.isRtl, composer, 0, 0)
      }
      composer.P()
    } else if (state is AnswerState.Ready) {
      composer.U(1654288569)
      val answer = state.answer
      composer.U(1854479708)
      // An unchanged answer shows only the moment and the user's own text, with no corrected card
      // or notes.
      if (answer.isUnchanged) {
        val emoji = EmojiKind.Cheer
        val emojiSize = SheetSizes.momentEmoji
        val kind = writeUi.kind
        val grammar = ExerciseKind.Grammar
        // Title and body text switch only on Grammar versus every other kind.
        val title = if (kind == grammar)
          "\u0647\u06cc\u0686 \u063a\u0644\u0637\u06cc \u067e\u06cc\u062f\u0627 \u0646\u06a9\u0631\u062f\u0645!"
        else
          "\u0647\u0645\u06cc\u0646\u200c\u062c\u0648\u0631\u06cc \u0647\u0645 \u0639\u0627\u0644\u06cc\u0647!"
        moment(
          emoji, emojiSize, title,
          if (writeUi.kind == grammar)
            "\u0645\u062a\u0646\u062a \u062f\u0631\u0633\u062a\u0647\u060c \u0628\u0627 \u062e\u06cc\u0627\u0644 \u0631\u0627\u062d\u062a \u0628\u0641\u0631\u0633\u062a\u0634."
          else
            "\u0686\u06cc\u0632\u06cc \u067e\u06cc\u062f\u0627 \u0646\u06a9\u0631\u062f\u0645 \u06a9\u0647 \u0628\u0647\u062a\u0631\u0634 \u06a9\u0646\u0647.",
          null, composer, 54, 16,
        )
        ownText(writeUi, textStyle, false, composer, (dirty shr 3) and 0xe or 0x180)
        composer.P()
        composer.P()
        if (w_2.L()) {
          w_2.T()
        }
        composer.k()?.a { next: m_2, _: Int ->
          WriteBody(viewModel, writeUi, next, e1_2.a(changed or 1))
        }
        // This early return skips the closing calls at 165, 169 and 210. So the two P calls above
        // close the groups opened at 56 and 58, and the restart lambda is registered here as well.
        return
      }
      composer.P()
      AnywhereCard(true, null, W.i_2.d(-1062270798, true, { content: m_2, contentChanged: Int ->
        if ((contentChanged and 3) == 2 && content.i()) {
          content.M()
        } else {
          if (w_2.L()) {
            w_2.U(
              -1062270798, contentChanged, -1,
              "expo.modules.viwaanywhere.ui.WriteBody.<anonymous> (AnywhereSheet.kt:1012)",
            )
          }
          // Header row: emoji next to the exercise name
          val verticalAlignment = e_2.a.h()
          val arrangement = c_2.a.k(U0.h_2.r(6f))
          val modifier = b0.m_2.a_5
          val measurePolicy = j0_2.b(arrangement, verticalAlignment, content, 54)
          val keyHash = h_2.a(content, 0).hashCode()
          val localMap = content.s()
          val materializedModifier = k_2.e(content, modifier)
          val nodeFactory = g_2.p
          val constructor = nodeFactory.a()
          if (content.j() == null) {
            h_2.b()
          }
          content.J()
          if (content.f()) {
            content.L(constructor)
          } else {
            content.t()
          }
          val updater = j2_2.a(content)
          j2_2.b(updater, measurePolicy, nodeFactory.c())
          j2_2.b(updater, localMap, nodeFactory.e())
          val setKeyHash = nodeFactory.b()
          // The key hash is written again when updater.f() is true or the stored hash differs from
          // keyHash.
          if (updater.f() || updater.D() != keyHash) {
            updater.u(keyHash)
            updater.n(keyHash, setKeyHash)
          }
          j2_2.b(updater, materializedModifier, nodeFactory.d())
          val rowScope = n0_2.a
          EmojiFace(EmojiKind.Happy, SheetSizes.headerEmoji, null, true, null, 0, content, 3126, 52)
          val kindName = getDisplayName(writeUi.kind)
          val captionStyle = SheetTypography.caption
          J_2.j(
            kindName, null, getAnywhereTokens(content, 0).kindLabel, null, 0L, null, null, null, 0L, null, null, 0L,
            0, false, 0, 0, null, captionStyle, content, 0, 12582912, 131066,
          )
          content.w()
          showSheetContent(writeUi.isRtl, W.i_2.d(-1103178404, true, { body: m_2, bodyChanged: Int ->
            if ((bodyChanged and 3) == 2 && body.i()) {
              body.M()
            } else {
              J_2.j(
                answer.correctedText, null, 0L, null, 0L, null, null, null, 0L, null, null, 0L,
                0, false, 0, 0, null, textStyle, body, 0, 12582912, 131070,
              )
            }
          }, content, 54), content, 48)
          if (w_2.L()) {
            w_2.T()
          }
        }
      }, composer, 54), composer, 390, 2)
      composer.U(1854510864)
      // The heading and note cards appear only when there is at least one note. An empty list adds
      // nothing between the card and the trailing own text.
      if (answer.notes.isNotEmpty()) {
        val heading = if (writeUi.kind == ExerciseKind.Grammar)
          "\u0686\u06cc \u062f\u0631\u0633\u062a \u0634\u062f"
        else
          "\u0686\u0631\u0627 \u0627\u06cc\u0646\u200c\u062c\u0648\u0631\u06cc \u0628\u0647\u062a\u0631\u0647"
        val headingStyle = SheetTypography.caption
        J_2.j(
          heading, null, getAnywhereTokens(composer, 0).sectionTitle, null, 0L, null, null, null, 0L, null, null, 0L,
          0, false, 0, 0, null, headingStyle, composer, 0, 12582912, 131066,
        )
        for (note in answer.notes) {
          renderNoteCard(note, composer, 0)
        }
      }
      composer.P()
      // The user's own text is repeated below the correction only for Improve. Grammar shows only
      // the corrected text.
      if (writeUi.kind == ExerciseKind.Improve) {
        ownText(writeUi, textStyle, true, composer, (dirty shr 3) and 0xe or 0x180)
      }
      composer.P()
    } else if (state == AnswerState.TooLong) {
      composer.U(1854524918)
      // The number is formatted at runtime from 700 with toPersianDigits and concatenated, not
      // written into the string literal.
      moment(
        EmojiKind.Sleepy, SheetSizes.momentEmoji,
        "\u0627\u06cc\u0646 \u0645\u062a\u0646 \u0628\u0631\u0627\u06cc \u0648\u06cc\u0648 \u0632\u06cc\u0627\u062f\u06cc \u0628\u0644\u0646\u062f\u0647",
        "\u062a\u0627 \u062d\u062f\u0648\u062f \u06cc\u0647 \u067e\u0627\u0631\u0627\u06af\u0631\u0627\u0641 (" +
          toPersianDigits(700) +
          " \u062d\u0631\u0641) \u0631\u0648 \u0628\u0631\u0631\u0633\u06cc \u0645\u06cc\u200c\u06a9\u0646\u0647. \u06cc\u0647 \u062a\u06cc\u06a9\u0647\u200c\u0634 \u0631\u0648 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646.",
        null, composer, 438, 16,
      )
      composer.P()
    } else if (state == AnswerState.LimitReached) {
      composer.U(1655947410)
      ownText(writeUi, textStyle, true, composer, (dirty shr 3) and 0xe or 0x180)
      viwCard(
        EmojiKind.Sleepy,
        "\u0627\u0633\u062a\u0627\u062f \u0647\u0648\u0634\u0645\u0646\u062f \u0627\u0645\u0631\u0648\u0632 \u062d\u0633\u0627\u0628\u06cc \u06a9\u0627\u0631 \u06a9\u0631\u062f\u0647",
        "\u0641\u0631\u062f\u0627 \u062f\u0648\u0628\u0627\u0631\u0647 \u0633\u0631\u062d\u0627\u0644\u0647. \u0628\u0627 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0648\u06cc\u0698\u0647 \u0633\u0642\u0641\u06cc \u062f\u0631 \u06a9\u0627\u0631 \u0646\u06cc\u0633\u062a.",
        true, composer, 3510, 0,
      )
      composer.P()
    } else {
      // The branches above cover Idle, Ready, TooLong and LimitReached, so this path accepts only
      // LoginRequired. Any other state closes its group and then throws
      // NoWhenBranchMatchedException.
      if (state != AnswerState.LoginRequired) {
        composer.U(1854473992)
        composer.P()
        throw NoWhenBranchMatchedException()
      }
      composer.U(1656166673)
      ownText(writeUi, textStyle, true, composer, (dirty shr 3) and 0xe or 0x180)
      viwCard(
        EmojiKind.Wink,
        if (writeUi.kind == ExerciseKind.Grammar)
          "\u0628\u0631\u0627\u06cc \u0686\u06a9 \u06af\u0631\u0627\u0645\u0631 \u0648\u0627\u0631\u062f \u0634\u0648"
        else
          "\u0628\u0631\u0627\u06cc \u0628\u0647\u062a\u0631 \u06a9\u0631\u062f\u0646 \u0645\u062a\u0646 \u0648\u0627\u0631\u062f \u0634\u0648",
        "\u0627\u0633\u062a\u0627\u062f \u0647\u0648\u0634\u0645\u0646\u062f \u0628\u0631\u0627\u06cc \u062d\u0633\u0627\u0628\u200c\u0647\u0627\u06cc \u0648\u06cc\u0648\u0627 \u06a9\u0627\u0631 \u0645\u06cc\u200c\u06a9\u0646\u0647.",
        false, composer, 390, 8,
      )
      composer.P()
    }
    if (w_2.L()) {
      w_2.T()
    }
  }
  // Recompose this body with the same arguments
  composer.k()?.a { next: m_2, _: Int ->
    WriteBody(viewModel, writeUi, next, e1_2.a(changed or 1))
  }
}

private fun LoginCard(columnScope: D.n_2, viewModel: AnywhereViewModel, phrase: String?, parentComposer: m_2, changed: Int) {
  val composer = parentComposer.h(990250424)
  var dirty: Int
  if ((changed and 6) == 0) {
    dirty = (if (composer.T(columnScope)) 4 else 2) or changed
  } else {
    dirty = changed
  }
  if ((changed and 0x30) == 0) {
    dirty = dirty or (if (composer.F(viewModel)) 32 else 16)
  }
  if ((changed and 0x180) == 0) {
    dirty = dirty or (if (composer.T(phrase)) 256 else 128)
  }
  // Skips only when composer.i() is true and the masked bits equal 0x92: 0x93 keeps 0x80, 0x10,
  // 0x02 and 0x01, so 0x80, 0x10 and 0x02 must be set and 0x01 clear.
  if ((dirty and 0x93) == 146 && composer.i()) {
    composer.M()
  } else {
    if (w_2.L()) {
      w_2.U(990250424, dirty, -1, "expo.modules.viwaanywhere.ui.LoginCard (AnywhereSheet.kt:742)")
    }
    viwCard(
      EmojiKind.Wink,
      "\u0628\u0631\u0627\u06cc \u0630\u062e\u06cc\u0631\u0647 \u0648\u0627\u0631\u062f \u0634\u0648",
      if (phrase != null)
        "\u0628\u0639\u062f \u0627\u0632 \u0648\u0631\u0648\u062f\u060c " + phrase +
          " \u062e\u0648\u062f\u0634 \u0628\u0647 \u0644\u0627\u06cc\u062a\u0646\u0631\u062a \u0627\u0636\u0627\u0641\u0647 \u0645\u06cc\u200c\u0634\u0647."
      else
        "\u0628\u0639\u062f \u0627\u0632 \u0648\u0631\u0648\u062f\u060c \u062e\u0648\u062f\u0634 \u0628\u0647 \u0644\u0627\u06cc\u062a\u0646\u0631\u062a \u0627\u0636\u0627\u0641\u0647 \u0645\u06cc\u200c\u0634\u0647.",
      false, composer, 54, 8,
    )
    // Remembered reference to viewModel.login, renewed when the view model changes
    composer.U(5004770)
    val loginInvalid = composer.F(viewModel)
    var login = composer.D()
    // The stored reference is reused unless F reports a changed viewModel or the slot holds
    // m_2.a.a(). Only then is a new bound reference stored with u.
    if (loginInvalid || login == m_2.a.a()) {
      login = viewModel::login
      composer.u(login)
    }
    @Suppress("UNCHECKED_CAST")
    val onLogin = login as Function0<Unit>
    composer.P()
    PrimaryButton("\u0648\u0631\u0648\u062f \u0628\u0647 \u0648\u06cc\u0648\u0627", null, false, false, onLogin, composer, 6, 14)
    // This modifier is built through columnScope, so LoginCard needs the enclosing column's scope
    // passed in.
    val laterModifier = columnScope.b(b0.m_2.a_5, e_2.a.f())
    // Remembered reference to viewModel.later, renewed when the view model changes
    composer.U(5004770)
    val laterInvalid = composer.F(viewModel)
    var later = composer.D()
    if (laterInvalid || later == m_2.a.a()) {
      later = viewModel::later
      composer.u(later)
    }
    @Suppress("UNCHECKED_CAST")
    val onLater = later as Function0<Unit>
    composer.P()
    TextLink("\u0628\u0639\u062f\u0627\u064b", 0L, laterModifier, onLater, composer, 6, 2)
    if (w_2.L()) {
      w_2.T()
    }
  }
  // Recompose this card with the same arguments
  composer.k()?.a { next: m_2, _: Int ->
    LoginCard(columnScope, viewModel, phrase, next, e1_2.a(changed or 1))
  }
}
