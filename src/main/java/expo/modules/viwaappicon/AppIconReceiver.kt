package expo.modules.viwaappicon

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import appicon.AppIconManager

// The schedule's alarm tick: re-applies the schedule, which also sets the next alarm.
class AppIconReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    AppIconManager.refreshSchedule(context, false)
  }
}
