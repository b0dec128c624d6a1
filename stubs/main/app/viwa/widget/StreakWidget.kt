// Stand-in for the host app's home-screen widget provider (the React Native app's; JS names it and
// renders it through ViwaWidgetAlarm): it takes the system's updates and draws nothing itself.
package app.viwa.widget

import android.appwidget.AppWidgetProvider

class StreakWidget : AppWidgetProvider()
