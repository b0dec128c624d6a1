// Stand-in for two parts of Android's system in the host start (Robolectric records them and runs
// neither): the alarm service, which fires each alarm once it falls due (its PendingIntent sent,
// the broadcast delivered to the manifest's receiver), and the user leaving the app or coming back
// to it (the app's process in the background or on screen, as the activity manager reports it).
package host

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm

class PhoneSystem(private val context: Context) {
  private val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
  private val seen = HashSet<ScheduledAlarm>()

  /** What happened since the last call: alarms set, and alarms that fell due, fired and were delivered. */
  val log = ArrayList<String>()

  private fun ScheduledAlarm.now() =
    if (type == AlarmManager.RTC || type == AlarmManager.RTC_WAKEUP) System.currentTimeMillis() else SystemClock.elapsedRealtime()

  private fun ScheduledAlarm.what() = shadowOf(operation).savedIntent.let { "${it.action} -> ${it.component?.className}" }

  /** Fires each alarm that is due, earliest first, and notes the alarms set since the last look. */
  fun tick() {
    while (true) {
      val due = alarms.scheduledAlarms.filter { it.triggerAtTime <= it.now() }.minByOrNull { it.triggerAtTime } ?: break
      // The app's alarms name their receiver: the broadcast goes to the manifest's receiver of that class.
      val component = shadowOf(due.operation).savedIntent.component?.className
      val receivers = shadowOf(context.applicationContext as Application).registeredReceivers
        .map { it.broadcastReceiver.javaClass }.filter { it.name == component }
      alarms.fireAlarm(due)
      shadowOf(Looper.getMainLooper()).idle()
      log += "alarm fired: ${due.what()}, delivered to " + receivers.joinToString { it.simpleName }.ifEmpty { "no receiver" }
    }
    for (alarm in alarms.scheduledAlarms.filter { seen.add(it) }) log += "alarm set: ${alarm.what()} in ${alarm.triggerAtTime - alarm.now()} ms"
  }

  /** The user leaves the app ([onScreen] false) or comes back to it. */
  fun visible(onScreen: Boolean) = shadowOf(context.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
    RunningAppProcessInfo(context.packageName, Process.myPid(), null).apply {
      importance = if (onScreen) RunningAppProcessInfo.IMPORTANCE_FOREGROUND else RunningAppProcessInfo.IMPORTANCE_CACHED
    }
  ))
}
