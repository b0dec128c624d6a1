/*
 * Switches the launcher icon by enabling one activity-alias and disabling the rest, following a
 * time-ordered schedule kept as JSON in shared preferences. saveSchedule stores the raw string,
 * and refreshSchedule later parses it and picks the entry whose time has most recently passed, or
 * "default". refreshSchedule then arms an RTC alarm that broadcasts to AppIconReceiver at the next
 * entry, and applies the icon unless the app is visible and the call is not forced. applyIcon and
 * getCurrentIcon both build the set of icon names from the package's aliases through
 * collectIconComponents, so only names present there can ever be applied.
 */
package appicon

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import expo.modules.viwaappicon.AppIconReceiver
import org.json.JSONArray

object AppIconManager {
    // Maps icon names to their activity-alias components; "default" is the MainActivity alias
    private fun collectIconComponents(context: Context): Map<String, ComponentName> {
        val pm = context.packageManager
        val pkg = context.packageName
        // If the lookup throws, an empty map is returned, so applyIcon does nothing and
        // getCurrentIcon reports "default".
        val info = try {
            if (Build.VERSION.SDK_INT >= 33) {
                pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(513))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(pkg, 513)
            }
        } catch (e: Exception) {
            return emptyMap()
        }
        val result = mutableMapOf<String, ComponentName>()
        for (activityInfo in info.activities.orEmpty()) {
            // Only entries with a targetActivity, meaning activity-alias entries, are kept; real
            // activities are skipped.
            if (activityInfo.targetActivity == null) continue
            val name = activityInfo.name
            when {
                name == "$pkg.MainActivity" -> result["default"] = ComponentName(pkg, name)
                name.startsWith("$pkg.icon.") -> {
                    // With package com.x, the alias com.x.icon.Winter becomes key "winter", so
                    // schedule icon names must be lower case to match in applyIcon.
                    val shortName = name.removePrefix("$pkg.icon.").lowercase()
                    result[shortName] = ComponentName(pkg, name)
                }
            }
        }
        return result
    }

    /**
     * Lower importance numbers mean more important, so both foreground and merely visible
     * processes count as in the foreground here.
     */
    private fun isAppInForeground(): Boolean {
        val rpi = RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(rpi)
        return rpi.importance <= RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }

    /**
     * A component never explicitly set (DEFAULT state) counts as enabled only when it is the
     * default alias; DISABLED and any other state count as off.
     */
    private fun isComponentEnabled(pm: PackageManager, component: ComponentName, isDefault: Boolean): Boolean {
        return when (pm.getComponentEnabledSetting(component)) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> isDefault
            else -> false
        }
    }

    private fun applyIcon(context: Context, iconName: String) {
        val icons = collectIconComponents(context)
        // Needs the default alias plus at least one other; an unknown iconName falls back to
        // "default".
        if (!icons.containsKey("default") || icons.size < 2) return
        val target = if (icons.containsKey(iconName)) iconName else "default"
        val pm = context.packageManager

        // Only components whose effective state differs from the wanted one produce a change. For
        // example, with default enabled and winter in DEFAULT state and a target of winter, this
        // yields winter→ENABLED and default→DISABLED, and the sort puts the winter change first.
        val changes = icons
            .mapNotNull { (name, component) ->
                val current = isComponentEnabled(pm, component, name == "default")
                val desired = name == target
                if (current == desired) null else component to if (desired) {
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                } else {
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                }
            }.sortedWith(IconPriorityComparator())
        if (changes.isEmpty()) return

        try {
            // On API 33 and later all changes go in one call; older versions apply them one at a
            // time in the sorted order. DONT_KILL_APP keeps the process running.
            if (Build.VERSION.SDK_INT >= 33) {
                val settings = changes.map { (component, state) ->
                    PackageManager.ComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP)
                }
                pm.setComponentEnabledSettings(settings)
            } else {
                for ((component, state) in changes) {
                    @Suppress("DEPRECATION")
                    pm.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP)
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The same receiver, action and request code 0 give an equal PendingIntent each time, so a new
     * alarm replaces the earlier one and cancel matches it.
     */
    private fun createTickPendingIntent(context: Context): PendingIntent {
        val intent =
            Intent(context, AppIconReceiver::class.java).setAction(ACTION_TICK)
        return PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Expects an array of objects with a Long "at" in epoch milliseconds and a string "icon". It
     * returns null when nothing is stored or on any parse error, such as a missing key. The result
     * is sorted by time: [{"at":200,"icon":"b"},{"at":100,"icon":"a"}] gives
     * [(100,"a"),(200,"b")].
     */
    private fun loadSchedule(context: Context): List<Pair<Long, String>>? {
        val json = context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_SCHEDULE, null)
            ?: return null
        return try {
            val array = JSONArray(json)
            (0 until array.length())
                .map { array.getJSONObject(it) }
                .map { it.getLong("at") to it.getString("icon") }
                .sortedWith(ScheduleTimeComparator())
        } catch (e: Exception) {
            null
        }
    }

    fun refreshSchedule(context: Context, force: Boolean): String? {
        // Without a valid schedule the alarm is left as it is, no icon is applied and null is
        // returned.
        val schedule = loadSchedule(context) ?: return null
        val now = System.currentTimeMillis()
        // With entries at 100 "a" and 200 "b": at now=150 the current icon is "a" and an alarm is
        // set for 200; at now=50 it is "default" with an alarm for 100; at now=250 it is "b" and
        // the alarm is cancelled.
        val current = schedule.lastOrNull { it.first <= now }?.second
            ?: "default"

        val next = schedule.firstOrNull { it.first > now }
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (next != null) {
            // RTC does not wake the device, so the tick arrives at the next wake after the time.
            alarmManager.set(
                AlarmManager.RTC,
                next.first,
                createTickPendingIntent(context)
            )
        } else {
            alarmManager.cancel(createTickPendingIntent(context))
        }

        // The returned name is the scheduled icon even when it is not applied because the app is
        // visible.
        if (force || !isAppInForeground()) {
            applyIcon(context, current)
        }
        return current
    }

    fun getCurrentIcon(context: Context): String {
        val pm = context.packageManager
        // The map keeps the order of the package's activities, so the first enabled alias wins;
        // "default" is returned when none is enabled.
        return collectIconComponents(context)
            .entries
            .firstOrNull { (name, component) ->
                isComponentEnabled(pm, component, name == "default")
            }
            ?.key ?: "default"
    }

    fun saveSchedule(context: Context, json: String) {
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SCHEDULE, json)
            .apply()
    }

    /**
     * PREFS_NAME and KEY_SCHEDULE are shared by saveSchedule and loadSchedule; ACTION_TICK is the
     * action carried by the alarm's broadcast.
     */
    const val PREFS_NAME = "viwa_app_icon"
    const val KEY_SCHEDULE = "schedule"
    const val ACTION_TICK = "expo.modules.viwaappicon.TICK"

    /**
     * sortedWith is stable, so entries with equal times keep their JSON order and lastOrNull in
     * refreshSchedule picks the later-listed one.
     */
    private class ScheduleTimeComparator : Comparator<Pair<Long, String>> {
        override fun compare(a: Pair<Long, String>, b: Pair<Long, String>) =
            a.first.compareTo(b.first)
    }

    // Enabling changes sort before disabling ones
    private class IconPriorityComparator :
        Comparator<Pair<ComponentName, Int>> {
        /**
         * Within the enable group and the disable group, the stable sort keeps map order.
         */
        override fun compare(a: Pair<ComponentName, Int>, b: Pair<ComponentName, Int>): Int {
            val aPriority = if (a.second == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) 0 else 1
            val bPriority = if (b.second == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) 0 else 1
            return aPriority.compareTo(bPriority)
        }
    }
}
