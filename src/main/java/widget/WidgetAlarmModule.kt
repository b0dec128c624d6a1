/*
 * Exposes an Expo native module that lets JavaScript schedule, cancel and draw home-screen widget
 * updates for a named widget provider. scheduleUpdate and cancel both build the same broadcast
 * PendingIntent for ACTION_APPWIDGET_UPDATE, keyed by the widget name's hash, so a reschedule
 * replaces the earlier alarm and a cancel finds it. getPlacedWidgets reports each placed
 * instance's id and size in dp, and renderAnimatedWidget turns a payload map into RemoteViews by
 * choosing a layout, background and pose, drawing all text into bitmaps through renderTextBitmap
 * and attaching a tap that opens the payload's URI. Each JS function returns a fallback value when
 * no React context is available.
 */
package widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.res.ResourcesCompat
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlin.math.ceil
import kotlin.math.max

class WidgetAlarmModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ViwaWidgetAlarm")

    // Returns "exact", "window" or "none" from scheduleUpdate, or "none" when there is no context;
    // the JS timestamp arrives as a Double and is truncated to whole milliseconds.
    Function("scheduleUpdate") { atEpochMs: Double, widgetName: String ->
      appContext.reactContext?.let { context ->
        scheduleUpdate(context, atEpochMs.toLong(), widgetName)
      } ?: "none"
    }

    // An empty id array is enough here because PendingIntent matching ignores extras, so the same
    // component and request code find the alarm set by scheduleUpdate.
    Function("cancel") { widgetName: String ->
      appContext.reactContext?.let { context ->
        getAlarmManager(context).cancel(createUpdatePendingIntent(context, widgetName, intArrayOf()))
      }
      null
    }

    Function("getPlacedWidgets") { widgetName: String ->
      val context = appContext.reactContext ?: return@Function emptyList<Map<String, Any>>()
      val manager = AppWidgetManager.getInstance(context)
      val ids = manager.getAppWidgetIds(getWidgetComponent(context, widgetName))
      // Any orientation other than landscape, including undefined, is treated as portrait.
      val isPortrait = context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
      ids.map { id ->
        val options = manager.getAppWidgetOptions(id)
        // A portrait widget is at its narrowest and tallest, so it reads MIN_WIDTH with
        // MAX_HEIGHT, while landscape reads MAX_WIDTH with MIN_HEIGHT; a missing option gives 180
        // dp.
        val width = options.getInt(if (isPortrait) AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH else AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 180)
        val height = options.getInt(if (isPortrait) AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT else AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180)
        mapOf("widgetId" to id, "width" to width, "height" to height)
      }
    }

    // Returns false without a context, otherwise whatever renderWidget reports.
    Function("renderAnimatedWidget") { widgetId: Int, widgetName: String, payload: Map<String, Any?> ->
      val context = appContext.reactContext ?: return@Function false
      renderWidget(context, widgetId, widgetName, payload)
    }
  }

  private fun getAlarmManager(context: Context): AlarmManager {
    return context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
  }

  /**
   * FLAG_UPDATE_CURRENT swaps in the new id array on an existing intent, and the request code
   * comes from the widget name so each widget name keeps one alarm.
   */
  private fun createUpdatePendingIntent(context: Context, widgetName: String, ids: IntArray): PendingIntent {
    val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
      .setComponent(getWidgetComponent(context, widgetName))
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)

    return PendingIntent.getBroadcast(
      context,
      widgetName.hashCode(),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }

  private fun getWidgetComponent(context: Context, widgetName: String): ComponentName {
    // The provider class is expected under the widget subpackage of the app package, so package p
    // and name W give p.widget.W.
    return ComponentName(context.packageName, "${context.packageName}.widget.$widgetName")
  }

  private fun renderWidget(
    context: Context,
    widgetId: Int,
    widgetName: String,
    payload: Map<String, Any?>
  ): Boolean {
    val manager = AppWidgetManager.getInstance(context)
    // A positive id updates one instance; zero or a negative id updates every placed instance of
    // this provider.
    val ids = if (widgetId > 0) intArrayOf(widgetId) else manager.getAppWidgetIds(getWidgetComponent(context, widgetName))
    if (ids.isEmpty()) return false

    // Pose is the only required field and is matched case-insensitively, so "Happy" selects happy;
    // every other field falls back to a default.
    val pose = (payload["pose"] as? String)?.lowercase() ?: return false
    val arrangement = payload["arrangement"] as? String ?: "stack"
    val cardTheme = payload["cardTheme"] as? String ?: "blue"
    val fire = payload["fire"] as? String ?: "lit"
    val message = payload["message"] as? String ?: ""
    val brand = payload["brand"] as? String ?: ""
    val streakText = payload["streakText"] as? String ?: ""
    val showStreakPill = payload["showStreakPill"] as? Boolean ?: false
    val buttonLabel = payload["buttonLabel"] as? String ?: ""
    val showButton = payload["showButton"] as? Boolean ?: false
    val uri = payload["uri"] as? String ?: "viwa://"

    val poseIds = mapOf(
      "happy" to WidgetIds.poseHappy,
      "longing" to WidgetIds.poseLonging,
      "worried" to WidgetIds.poseWorried,
      "sad" to WidgetIds.poseSad,
      "sulk" to WidgetIds.poseSulk,
      "angry" to WidgetIds.poseAngry,
      "idle" to WidgetIds.poseIdle,
      "wink" to WidgetIds.poseWink,
      "off" to WidgetIds.poseOff
    )
    // An unknown pose returns false before any view is built, so the widget keeps its previous
    // content.
    if (pose !in poseIds) return false

    val serifFont = ResourcesCompat.getFont(context, WidgetFonts.serif)
    val sansFont = ResourcesCompat.getFont(context, WidgetFonts.sans)
    // Any arrangement other than row or compact uses the stack layout.
    val layout = when (arrangement) {
      "row" -> WidgetLayouts.row
      "compact" -> WidgetLayouts.compact
      else -> WidgetLayouts.stack
    }
    val background = when (cardTheme) {
      "warm" -> WidgetColors.cardWarm
      "broken" -> WidgetColors.cardBroken
      "frozen" -> WidgetColors.cardFrozen
      else -> WidgetColors.cardBlue
    }
    // Pill background, pill text color, fire icon
    val fireStyle = when (fire) {
      "bright" -> Triple(WidgetColors.pillLit, Color.parseColor("#FFB27A"), WidgetColors.fireBright)
      "frozen" -> Triple(WidgetColors.pillFrozen, Color.parseColor("#A9D4FF"), WidgetColors.fireFrozen)
      "off" -> Triple(WidgetColors.pillOff, Color.parseColor("#B9C4D6"), WidgetColors.fireOff)
      else -> Triple(WidgetColors.pillLit, Color.parseColor("#FFB27A"), WidgetColors.fireLit)
    }

    val views = RemoteViews(context.packageName, layout)
    views.setInt(WidgetIds.root, "setBackgroundResource", background)
    // Every pose view is written on each render, leaving exactly the chosen one visible and the
    // rest GONE.
    poseIds.forEach { (poseName, id) -> views.setViewVisibility(id, if (poseName == pose) View.VISIBLE else View.GONE) }

    // The brand line is drawn only in the stack arrangement and only when it has text.
    if (arrangement == "stack" && brand.isNotEmpty()) {
      views.setImageViewBitmap(
        WidgetIds.brand,
        renderTextBitmap(context, brand, 12f, Color.parseColor("#C9A962"), sansFont, 90, 1, Layout.Alignment.ALIGN_NORMAL, true)
      )
    }
    // Row text is wider (185 dp), white sans, up to three lines and end-aligned, while stack text
    // is a 160 dp translucent serif block of two centred lines.
    if (arrangement == "stack" || arrangement == "row") {
      val row = arrangement == "row"
      views.setImageViewBitmap(
        WidgetIds.message,
        renderTextBitmap(
          context,
          message,
          if (row) 14f else 13f,
          if (row) Color.WHITE else Color.parseColor("#B8FFFFFF"),
          if (row) sansFont else serifFont,
          if (row) 185 else 160,
          if (row) 3 else 2,
          if (row) Layout.Alignment.ALIGN_OPPOSITE else Layout.Alignment.ALIGN_CENTER,
          false
        )
      )
      // The button's visibility always follows showButton, but its label bitmap is drawn only when
      // the label is non-empty.
      views.setViewVisibility(WidgetIds.button, if (showButton) View.VISIBLE else View.GONE)
      if (showButton && buttonLabel.isNotEmpty()) {
        views.setImageViewBitmap(
          WidgetIds.buttonLabel,
          renderTextBitmap(context, buttonLabel, 13f, Color.parseColor("#1B1406"), sansFont, 150, 1, Layout.Alignment.ALIGN_CENTER, true)
        )
      }
    }

    views.setViewVisibility(WidgetIds.streakPill, if (showStreakPill) View.VISIBLE else View.GONE)
    // Pill colors, text and fire icon are set only when the pill is shown with non-empty text.
    if (showStreakPill && streakText.isNotEmpty()) {
      views.setInt(WidgetIds.streakPill, "setBackgroundResource", fireStyle.first)
      views.setImageViewBitmap(
        WidgetIds.streakText,
        renderTextBitmap(context, streakText, 13f, fireStyle.second, sansFont, 100, 1, Layout.Alignment.ALIGN_CENTER, true)
      )
      views.setImageViewResource(WidgetIds.fireIcon, fireStyle.third)
    }
    if (arrangement == "compact") {
      // Compact widgets show either the streak pill or a label made from buttonLabel, never both.
      views.setViewVisibility(WidgetIds.compactLabel, if (showStreakPill) View.GONE else View.VISIBLE)
      if (!showStreakPill && buttonLabel.isNotEmpty()) {
        views.setImageViewBitmap(
          WidgetIds.compactLabel,
          renderTextBitmap(context, buttonLabel, 14f, Color.parseColor("#C9A962"), sansFont, 120, 1, Layout.Alignment.ALIGN_CENTER, true)
        )
      }
    }

    // setPackage keeps the VIEW intent inside this app, and NEW_TASK is needed because the launch
    // comes from outside an activity.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
      setPackage(context.packageName)
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    // The request code mixes widget name and URI, so different URIs get separate PendingIntents
    // instead of overwriting one another.
    val pendingIntent = PendingIntent.getActivity(
      context,
      "$widgetName$uri".hashCode(),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    views.setOnClickPendingIntent(WidgetIds.root, pendingIntent)
    manager.updateAppWidget(ids, views)
    return true
  }

  /**
   * Draws text into a bitmap sized in density-scaled pixels, with sizes given in sp and dp; text
   * size uses the clamped density, so the user's font-scale setting is not applied.
   */
  private fun renderTextBitmap(
    context: Context,
    text: String,
    textSizeSp: Float,
    color: Int,
    typeface: Typeface?,
    maxWidthDp: Int,
    maxLines: Int,
    alignment: Layout.Alignment,
    wrapContent: Boolean
  ): Bitmap {
    // Density is clamped to 1.5..3, so a screen at density 4 renders as if at 3.
    val density = context.resources.displayMetrics.density.coerceIn(1.5f, 3f)
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
      this.color = color
      textSize = textSizeSp * density
      typeface?.let { this.typeface = it }
    }
    val maxWidth = max(1, (maxWidthDp * density).toInt())
    val width = if (wrapContent) {
      // Wrapped width is the measured text plus 4 dp, clamped between 12 dp and the maximum; at
      // density 2, text measuring 50.3 px gives 51 + 8 = 59 px.
      val desired = ceil(paint.measureText(text)).toInt() + (4 * density).toInt()
      desired.coerceIn(max(1, (12 * density).toInt()), maxWidth)
    } else {
      maxWidth
    }
    // Text past maxLines is cut with an ellipsis at the end, and text direction follows the first
    // strong character, defaulting to right-to-left.
    val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
      .setAlignment(alignment)
      .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_RTL)
      .setMaxLines(maxLines)
      .setEllipsize(TextUtils.TruncateAt.END)
      .setIncludePad(false)
      .setLineSpacing(2f * density, 1f)
      .build()
    // The bitmap is 4 dp taller than the layout, and shifting the canvas down 2 dp leaves 2 dp of
    // padding above and below.
    val bitmap = Bitmap.createBitmap(max(1, layout.width), max(1, layout.height + (4 * density).toInt()), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.translate(0f, 2f * density)
    layout.draw(canvas)
    return bitmap
  }

  private fun scheduleUpdate(context: Context, atEpochMs: Long, widgetName: String): String {
    val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(getWidgetComponent(context, widgetName))
    val alarmManager = getAlarmManager(context)
    // With no placed widgets any pending alarm for this name is cancelled rather than left to
    // fire.
    if (ids.isEmpty()) {
      alarmManager.cancel(createUpdatePendingIntent(context, widgetName, ids))
      return MODE_NONE
    }

    val pendingIntent = createUpdatePendingIntent(context, widgetName, ids)

    // Without exact alarm permission, fall back to an inexact window
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      !alarmManager.canScheduleExactAlarms()
    ) {
      // Without exact-alarm permission on Android 12 and later, the update may fire anywhere in
      // the ten minutes after atEpochMs.
      alarmManager.setWindow(
        AlarmManager.RTC_WAKEUP,
        atEpochMs,
        ALARM_WINDOW_MS,
        pendingIntent
      )
      return MODE_WINDOW
    }

    // Exact alarms fire at atEpochMs even in Doze and wake the device because of RTC_WAKEUP.
    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atEpochMs, pendingIntent)
    return MODE_EXACT
  }

  private companion object {
    private const val MODE_EXACT = "exact"
    private const val MODE_WINDOW = "window"
    private const val MODE_NONE = "none"
    /**
     * Ten minutes, 600,000 ms, is the length of the inexact delivery window.
     */
    private const val ALARM_WINDOW_MS = 10 * 60 * 1000L
  }
}
