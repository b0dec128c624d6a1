/*
 * Drives the selection sheet end to end through SheetSession, which opens the activity with a
 * selected text, mode and options against a test backend. The helpers press labelled controls and
 * search the rendered texts. The tests cover word cards with speech, saving and undo, and the
 * signed-out login hand-off. They also cover sentence translation with phrase chips, the quota and
 * free-limit states, grammar and improve results, non-English input, retry after failure, scrim
 * dismissal and the landscape layout.
 */
package expo.modules.viwaanywhere

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import java.util.Locale
import org.robolectric.shadows.ShadowTextToSpeech
import host.SheetSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViwaAnywhereActivityTest {
  /**
   * Matches a fragment anywhere inside any rendered text, not only whole strings.
   */
  private fun SheetSession.shows(text: String) = texts().any { text in it }

  /**
   * This is the next activity the sheet asked to start, and the call fails if there is none.
   */
  private fun SheetSession.startedView(): Intent = shadowOf(activity).nextStartedActivity!!

  @Test
  fun wordShowsTheCardSpeaksSavesAndUndoes() = SheetSession("serendipity", context = "pure serendipity again").use { s ->
    assertTrue(s.shows("serendipity"))
    // This is the backend's explain reply for the word, so finding it shows that the AI meaning
    // loaded.
    assertTrue(s.shows("«serendipity» (1)"))
    assertTrue(s.shows("pure serendipity again"))
    // Captures the speech engine the sheet created, so the chosen accent and the spoken text can
    // be checked.
    val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    // Choosing UK before playing must switch the engine's language to Locale.UK.
    assertTrue(s.press("UK"))
    assertTrue(s.press("پخش تلفظ"))
    assertEquals("serendipity", tts.lastSpokenText)
    assertEquals(Locale.UK, tts.currentLanguage)
    // The save confirmation replaces the add button until undo is pressed.
    assertTrue(s.press("افزودن به جعبه لایتنر"))
    assertTrue(s.shows("به لایتنر اضافه شد"))
    assertTrue(s.press("لغو"))
    assertTrue(s.shows("افزودن به جعبه لایتنر"))
    // After the save and the undo, every card list on the backend is empty, so undo deletes the
    // card instead of only hiding the confirmation.
    assertTrue(s.backend.cards.values.all { it.isEmpty() })
  }

  @Test
  fun signedOutWordAsksForLoginAndLoginOpensTheApp() = SheetSession("serendipity", signedIn = false).use { s ->
    assertTrue(s.shows("برای معنی‌اش از استاد هوشمند، وارد ویوا شو."))
    // The login deep link carries from=anywhere and is pinned to the app's own package, and the
    // sheet finishes once it has started the link.
    assertTrue(s.press("ورود به ویوا"))
    val view = s.startedView()
    assertEquals(Intent.ACTION_VIEW, view.action)
    assertEquals("viwaapp://auth?from=anywhere", view.dataString)
    assertEquals(s.app.packageName, view.`package`)
    assertTrue(s.activity.isFinishing)
  }

  @Test
  fun sentenceShowsTranslationAndChipsThatSave() = SheetSession("They will pick up Big Ben photos later tonight").use { s ->
    assertTrue(s.shows("«tonight later photos Ben Big up pick will They»"))
    // The translation is the backend's reversed-word reply, and "pick up" appears as a phrase
    // chip.
    assertTrue(s.shows("pick up"))
    // One chip's add button saves one card, and saving all then brings the total to three.
    assertTrue(s.press("افزودن"))
    assertEquals(1, s.backend.cards.values.sumOf { it.size })
    assertTrue(s.press("ذخیره‌ی همه‌ی عبارت‌ها"))
    assertTrue(s.shows("به لایتنر اضافه شد"))
    assertEquals(3, s.backend.cards.values.sumOf { it.size })
  }

  /**
   * With a quota of zero the first sentence request is refused, so the sheet shows the quota state
   * with a link to premium.
   */
  @Test
  fun sentenceQuotaShowsTheTiredTeacher() = SheetSession("We should give up sugar and sleep early tonight", aiQuota = 0).use { s ->
    assertTrue(s.shows("استاد هوشمند امروز حسابی کار کرده"))
    assertTrue(s.shows("دیدن اشتراک ویژه"))
  }

  @Test
  fun grammarReplacesTheSelection() = SheetSession("i think so", mode = "grammar", editable = true).use { s ->
    assertTrue(s.shows("چک گرامر"))
    // Each correction is listed as old, arrow, new with two spaces on each side, and replacing
    // returns RESULT_OK with the corrected text.
    assertTrue(s.shows("i  →  I"))
    assertTrue(s.press("جایگزین کن"))
    assertEquals(Activity.RESULT_OK to "I think so.", s.result)
  }

  @Test
  fun readOnlyImproveOffersCopyOnly() = SheetSession("It is is fine.", mode = "improve").use { s ->
    assertTrue(s.shows("نسخه\u200cی بهتر"))
    assertFalse(s.shows("جایگزین کن"))
    assertTrue(s.press("کپی متن"))
    assertEquals("It is fine.", s.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    assertTrue(s.activity.isFinishing)
    assertEquals(Activity.RESULT_CANCELED, s.result.first)
  }

  @Test
  fun notEnglishAndFailureWithRetry() {
    // Text that is mostly Arabic script is turned away with a message, and the close button
    // finishes the sheet.
    SheetSession("سلام دنیا").use { s ->
      assertTrue(s.shows("فقط متن انگلیسی پشتیبانی می\u200cشود"))
      assertTrue(s.press("بستن"))
      assertTrue(s.activity.isFinishing)
    }
    // The first explain call fails because its path is switched off, and clearing the list before
    // the retry lets the same request succeed.
    SheetSession("serendipity", switchedOff = listOf("/api/v1/ai/explain")).use { s ->
      assertTrue(s.shows("یه مشکلی پیش اومد"))
      s.backend.switchedOff.clear()
      assertTrue(s.press("تلاش دوباره"))
      assertTrue(s.shows("«serendipity» (1)"))
    }
  }

  @Test
  fun freeLimitFooterAndPersianDigits() {
    // Five bubble-entry sessions use up the free words, so the sixth shows the limit footer, with
    // the count written in Eastern digits.
    repeat(5) { SheetSession("serendipity", entry = "bubble").close() }
    SheetSession("serendipity", entry = "bubble").use { s ->
      assertTrue(s.shows("۵ کلمه\u200cی رایگان امروزت تموم شد"))
      assertTrue(s.shows("دیدن اشتراک ویژه"))
      assertTrue(s.press("باشه، فردا"))
      assertTrue(s.activity.isFinishing)
    }
  }

  /**
   * A tap near the top-left corner lands on the scrim outside the sheet and finishes it, and
   * destroying the activity must shut the speech engine down.
   */
  @Test
  fun scrimTapFinishesAndDestroyReleasesTheViewModel() = SheetSession("serendipity").use { s ->
    s.screen.tap(10f, 10f)
    s.settle()
    assertTrue(s.activity.isFinishing)
    s.controller.pause().stop().destroy()
    assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown)
  }

  @Test
  fun darkLandscapeShowsTheSidePanel() = SheetSession("serendipity", qualifiers = "+land-night").use { s ->
    val word = s.screen.texts().first { "serendipity" in it.first }.second
    // In landscape night mode the word's box starts past the screen's middle, so the content sits
    // in a panel on the right.
    assertTrue(word.left > s.screen.width / 2)
    assertTrue(s.screen.render().size > 1000)
  }
}
