/*
 * Tests the ViwaAppIcon module, which switches the launcher icon by enabling one activity alias
 * and disabling the others, driven by a JSON schedule of times and icon names. schedule() builds
 * that JSON, state() reads a component's enabled setting, and the shadow AlarmManager exposes and
 * fires the next scheduled tick. The tests check which entry is chosen and that a tick delivered
 * to AppIconReceiver moves to the next icon. They also check that an unforced change waits while
 * the app is on screen and that an unreadable schedule yields null.
 */
package appicon

import android.app.AlarmManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import host.ExpoHost
import host.PhoneSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppIconTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val host = ExpoHost(app)
  /**
   * Robolectric shadow of the alarm service, used to read and fire the scheduled tick.
   */
  private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

  private fun alias(name: String) = ComponentName(app, "app.viwa.$name")
  private fun state(name: String) = app.packageManager.getComponentEnabledSetting(alias(name))
  /**
   * Example: schedule(5L to "dark") gives [{"at": 5, "icon": "dark"}], with entries joined by
   * commas.
   */
  private fun schedule(vararg entries: Pair<Long, String>) = entries.joinToString(",", "[", "]") { """{"at": ${it.first}, "icon": "${it.second}"}""" }

  /** The app as the system sees it: on screen, or in the background. */
  private fun visible(on: Boolean) = PhoneSystem(app).visible(on)

  @Test
  fun setScheduleSwitchesTheIconAndSetsTheNextTick() {
    val now = System.currentTimeMillis()
    // setSchedule returns the icon due now. With the last argument true it is applied at once, and
    // the next entry's time becomes the alarm.
    assertEquals("dark", host.call("ViwaAppIcon", "setSchedule", schedule(now - 1000 to "dark", now + 300 to "gold"), true))
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("icon.Dark"))
    // Enabling an icon alias disables MainActivity, which serves as the default icon.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("MainActivity"))
    assertEquals("dark", host.call("ViwaAppIcon", "currentIcon"))
    val tick = alarms.peekNextScheduledAlarm()!!
    assertEquals(now + 300, tick.triggerAtTime)
    // The alarm's pending intent targets AppIconReceiver.
    assertEquals("expo.modules.viwaappicon.AppIconReceiver", shadowOf(tick.operation).savedIntent.component!!.className)

    // The tick, with the app in the background, moves on to the next icon and has no next tick.
    visible(false)
    // Sleeps past the 300 ms mark so the gold entry is due when the alarm fires.
    Thread.sleep(400)
    alarms.fireAlarm(tick)
    // Runs any work the receiver posted to the main looper before currentIcon is read.
    shadowOf(android.os.Looper.getMainLooper()).idle()
    assertEquals("gold", host.call("ViwaAppIcon", "currentIcon"))
    // gold is the last entry, so no further alarm is set.
    assertNull(alarms.peekNextScheduledAlarm())
  }

  @Test
  fun unforcedChangeWaitsWhileTheAppIsOnScreen() {
    visible(true)
    val now = System.currentTimeMillis()
    // The due icon is returned even when it is not applied: while the app is visible and the last
    // argument is false, currentIcon stays default.
    assertEquals("gold", host.call("ViwaAppIcon", "setSchedule", schedule(now - 1 to "gold"), false))
    assertEquals("default", host.call("ViwaAppIcon", "currentIcon"))
    visible(false)
    // The same call with the app in the background applies the change.
    assertEquals("gold", host.call("ViwaAppIcon", "setSchedule", schedule(now - 1 to "gold"), false))
    assertEquals("gold", host.call("ViwaAppIcon", "currentIcon"))
  }

  @Test
  fun scheduleChoosesTheLastEntryDueAndDefaultsBeforeIt() {
    val now = System.currentTimeMillis()
    // Out of order in the JSON; before the first entry the default icon stands.
    assertEquals("default", host.call("ViwaAppIcon", "setSchedule", schedule(now + 9000 to "gold", now + 5000 to "dark"), true))
    // Entries are ordered by time despite their JSON order, so dark at +5000 becomes the next
    // alarm.
    assertEquals(now + 5000, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    // Nothing has been switched yet, so MainActivity keeps its default state.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state("MainActivity"))
    // With both entries past, the later one, gold at -5000, wins.
    assertEquals("gold", host.call("ViwaAppIcon", "setSchedule", schedule(now - 9000 to "dark", now - 5000 to "gold"), true))
    // An icon the manifest doesn't have falls back to the default alias.
    assertEquals("neon", host.call("ViwaAppIcon", "setSchedule", schedule(now - 1 to "neon"), true))
    // neon is returned as scheduled, but no alias matches it, so currentIcon reports default.
    assertEquals("default", host.call("ViwaAppIcon", "currentIcon"))
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("MainActivity"))
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("icon.Gold"))
    // The only entry is past, so no alarm remains.
    assertTrue(alarms.scheduledAlarms.isEmpty())
  }

  @Test
  fun unreadableScheduleGivesNull() {
    assertNull(host.call("ViwaAppIcon", "setSchedule", "not json", true))
    // An entry without "at" makes the whole schedule unreadable, and the icon stays default.
    assertNull(host.call("ViwaAppIcon", "setSchedule", """[{"icon": "dark"}]""", true))
    assertEquals("default", host.call("ViwaAppIcon", "currentIcon"))
  }
}
