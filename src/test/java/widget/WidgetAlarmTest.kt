/*
 * Checks the ViwaWidgetAlarm module through ExpoHost against Robolectric's alarm and app-widget
 * shadows. It covers scheduling and cancelling an update alarm for a widget class, reporting
 * placed widget sizes per orientation, and rendering the animated streak widget into views.
 * Widgets are placed with host.placeWidget and the rendered views are read back with
 * host.widgetView. Native graphics mode makes the rendered bitmaps real.
 */
package widget

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import app.viwa.R
import host.ExpoHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetAlarmTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val host = ExpoHost(app)
  private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
  /**
   * One minute ahead, held as a Double because that is the number type passed to scheduleUpdate
   * here. The alarm must trigger at its Long value.
   */
  private val at = System.currentTimeMillis() + 60_000.0

  @Test
  fun scheduleUpdateSetsAnExactOrWindowAlarmForPlacedWidgets() {
    // With no widget of that class placed, nothing is scheduled and "none" comes back.
    assertEquals("none", host.call("ViwaWidgetAlarm", "scheduleUpdate", at, "StreakWidget"))
    assertTrue(alarms.scheduledAlarms.isEmpty())

    val id = host.placeWidget("StreakWidget", 250, 110)
    // While exact alarms are not permitted, a window alarm is set; once they are permitted, an
    // exact one is set.
    assertEquals("window", host.call("ViwaWidgetAlarm", "scheduleUpdate", at, "StreakWidget"))
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    assertEquals("exact", host.call("ViwaWidgetAlarm", "scheduleUpdate", at, "StreakWidget"))
    // single() shows the second call replaced the first alarm rather than adding another.
    val alarm = alarms.scheduledAlarms.single()
    assertEquals(at.toLong(), alarm.triggerAtTime)
    // The alarm's PendingIntent must carry an APPWIDGET_UPDATE broadcast to the widget's provider
    // class, with the ids of the placed widgets.
    val update = shadowOf(alarm.operation).savedIntent
    assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.action)
    assertEquals("app.viwa.widget.StreakWidget", update.component!!.className)
    assertEquals(listOf(id), update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList())

    host.call("ViwaWidgetAlarm", "cancel", "StreakWidget")
    assertTrue(alarms.scheduledAlarms.isEmpty())
  }

  @Test
  @Config(qualifiers = "port")
  fun placedWidgetsReportTheirSizeForThePortraitScreen() {
    val id = host.placeWidget("StreakWidget", 250, 110)
    // The options give a width range of 240–300 and a height range of 100–130.
    AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, android.os.Bundle().apply {
      putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 240); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300)
      putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 100); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 130)
    })
    // In portrait the reported size is the minimum width and the maximum height. In landscape it
    // is the maximum width and the minimum height.
    assertEquals(listOf(mapOf("widgetId" to id, "width" to 240, "height" to 130)), host.call("ViwaWidgetAlarm", "getPlacedWidgets", "StreakWidget"))
    RuntimeEnvironment.setQualifiers("land")
    assertEquals(listOf(mapOf("widgetId" to id, "width" to 300, "height" to 100)), host.call("ViwaWidgetAlarm", "getPlacedWidgets", "StreakWidget"))
  }

  private fun render(id: Int, payload: Map<String, Any?>) = host.call("ViwaWidgetAlarm", "renderAnimatedWidget", id, "StreakWidget", payload)

  @Test
  fun renderAnimatedWidgetShowsThePoseArrangementAndTheme() {
    // Rendering returns false for id 0, which was never placed, for an unknown pose, and for a
    // payload with no pose.
    assertEquals(false, render(0, mapOf("pose" to "happy")))
    val id = host.placeWidget("StreakWidget", 250, 110)
    assertEquals(false, render(id, mapOf("pose" to "dancing")))
    assertEquals(false, render(id, mapOf("message" to "no pose")))

    // "Wink" must select the wink pose, so pose names match regardless of case.
    assertEquals(true, render(id, mapOf("pose" to "Wink", "arrangement" to "row", "cardTheme" to "frozen", "message" to "Keep going",
      "showStreakPill" to true, "streakText" to "12", "fire" to "frozen", "showButton" to true, "buttonLabel" to "Practice")))
    val row = host.widgetView(id)
    // Only the chosen pose's view is visible, and the other pose views are gone.
    val poses = listOf(R.id.widget_pose_happy, R.id.widget_pose_wink, R.id.widget_pose_off).map { row.findViewById<View>(it).visibility }
    assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), poses)
    assertNotNull(row.findViewById<View>(R.id.widget_message))
    assertEquals(View.VISIBLE, row.findViewById<View>(R.id.widget_button).visibility)
    assertEquals(View.VISIBLE, row.findViewById<View>(R.id.widget_streak_pill).visibility)
    // The streak text must be drawn into a bitmap rather than set as text.
    assertTrue(row.findViewById<ImageView>(R.id.widget_streak_text).drawable is BitmapDrawable)
    // The frozen card theme and the frozen fire each select their own drawable.
    assertEquals(R.drawable.widget_card_frozen, shadowOf(row.findViewById<View>(R.id.widget_root).background).createdFromResId)
    assertEquals(R.drawable.widget_fire_frozen, shadowOf(row.findViewById<ImageView>(R.id.widget_fire_icon).drawable).createdFromResId)

    // Compact: the label stands where the streak pill would.
    assertEquals(true, render(id, mapOf("pose" to "sad", "arrangement" to "compact", "buttonLabel" to "Go")))
    val compact = host.widgetView(id)
    assertEquals(View.VISIBLE, compact.findViewById<View>(R.id.widget_compact_label).visibility)
    assertEquals(View.GONE, compact.findViewById<View>(R.id.widget_streak_pill).visibility)
    assertEquals(View.VISIBLE, compact.findViewById<View>(R.id.widget_pose_sad).visibility)
    // Without a cardTheme the card falls back to the blue drawable.
    assertEquals(R.drawable.widget_card_blue, shadowOf(compact.findViewById<View>(R.id.widget_root).background).createdFromResId)
    // No message was given, so the compact layout has no message view at all.
    assertNull(compact.findViewById<View>(R.id.widget_message))
  }
}
