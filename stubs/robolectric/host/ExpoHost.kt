// Stand-in for the Expo host (the React Native app that loads this project's native modules):
// reads expo-module.config.json, creates each module class that is in the build, and lets a caller
// invoke functions by name, see their results and every event the modules send; mounts a module's
// native view, sets its props as one React commit, calls its functions and sends it touches.
package host

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.AsyncFunctionComponent
import expo.modules.kotlin.functions.SyncFunctionComponent
import expo.modules.kotlin.functions.convert
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.time.Duration
import java.util.concurrent.ExecutorService
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser
import org.robolectric.shadows.ShadowChoreographer

class ExpoHost(
  context: Context?,
  activity: Activity? = null,
  configFile: File = File(System.getProperty("start.dir", "."), "expo-module.config.json"),
) {
  data class Event(val module: String, val name: String, val body: Map<String, Any?>?)

  val events = ArrayList<Event>()
  val appContext = AppContext(context, activity) { module, name, body -> events += Event(module, name, body) }
  val modules = LinkedHashMap<String, ModuleDefinitionData>()
  private val mounted = ArrayList<View>()

  /**
   * What the devices do while time passes, a frame of [advance] or a call waiting for its promise (a
   * start answers the speech service's checks and fires the alarms that fall due).
   */
  var whileWaiting: () -> Unit = {}

  init {
    val names = JSONObject(configFile.readText()).getJSONObject("android").getJSONArray("modules")
    for (i in 0 until names.length()) {
      // A module whose class is not in the build is skipped.
      val type = runCatching { Class.forName(names.getString(i)) }.getOrNull() ?: continue
      val module = type.getDeclaredConstructor().newInstance() as Module
      module.appContext = appContext
      module.definition().let { modules[it.name] = it }
    }
  }

  /** Calls [module].[function] with JSON-like [args]; an async function is awaited. */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val definition = modules[module] ?: throw IllegalArgumentException("no module $module")
    val fn = definition.functions[function] ?: throw IllegalArgumentException("no function $module.$function")
    return invoke(fn, "$module.$function", args.toList())
  }

  private fun invoke(fn: SyncFunctionComponent, what: String, args: List<Any?>): Any? {
    if (fn !is AsyncFunctionComponent) return fn.invoke(args)
    var settled: Result<Any?>? = null
    val promise = object : Promise {
      override fun resolve(value: Any?) {
        settled = Result.success(value)
      }
    }
    val value = fn.invoke(args, promise)
    if (!fn.takesPromise) return value
    val deadline = System.currentTimeMillis() + 30_000
    while (settled == null && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      whileWaiting()
      if (settled == null) Thread.sleep(10)
    }
    return (settled ?: throw IllegalStateException("$what did not settle")).getOrThrow()
  }

  private fun viewOf(module: String) =
    modules[module]?.view ?: throw IllegalArgumentException("no view in module $module")

  /** Creates the view [module] registers and shows it as [activity]'s content, with a tag as React Native gives. */
  fun mountView(module: String, activity: Activity): View {
    val view = viewOf(module).viewClass.java.getConstructor(Context::class.java, AppContext::class.java)
      .newInstance(activity, appContext)
    view.id = View.generateViewId()
    // Frames come at the display's pace, as the clock moves (advance), not at once when asked for.
    ShadowChoreographer.setPaused(true)
    activity.setContentView(view)
    mounted += view
    advance(0)
    return view
  }

  /** One React commit: sets [props] (JSON-like values) on [view], then calls OnViewDidUpdateProps. */
  fun setProps(module: String, view: View, props: Map<String, Any?>) {
    val definition = viewOf(module)
    for ((name, value) in props) {
      val (type, setter) = definition.props[name] ?: throw IllegalArgumentException("no prop $module.$name")
      setter(view, convert(value, type, "$module prop $name"))
    }
    definition.onViewDidUpdateProps?.invoke(view)
    settle(view)
  }

  /** Calls the view function [module].[function] on [view], as JS does through the view's ref. */
  fun callView(module: String, function: String, view: View, vararg args: Any?): Any? {
    val fn = viewOf(module).functions[function] ?: throw IllegalArgumentException("no view function $module.$function")
    return invoke(fn, "$module.$function", listOf(view) + args)
  }

  /**
   * Lets [view]'s worker threads finish, then two frames pass: what they posted to the main thread
   * waits behind the next layout pass, as on a device.
   */
  fun settle(view: View) {
    generateSequence<Class<*>>(view.javaClass) { it.superclass }.flatMap { it.declaredFields.asSequence() }
      .filter { ExecutorService::class.java.isAssignableFrom(it.type) }
      .forEach { it.isAccessible = true; (it.get(view) as ExecutorService).submit {}.get() }
    advance(2 * ShadowChoreographer.getFrameDelay().toMillis())
  }

  /**
   * Lets [ms] of time pass on the main thread (frames, animations, posted work), then draws the
   * mounted views as the display does; [paced], at the wall clock's pace, for work on other threads.
   */
  fun advance(ms: Long, paced: Boolean = false) {
    val frame = ShadowChoreographer.getFrameDelay().toMillis()
    val start = System.currentTimeMillis()
    for (t in 0 until ms step frame) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(frame, ms - t)))
      whileWaiting()
      if (paced) Thread.sleep((start + minOf(t + frame, ms) - System.currentTimeMillis()).coerceAtLeast(0))
    }
    shadowOf(Looper.getMainLooper()).idle()
    mounted.filter { it.width > 0 && it.height > 0 }.forEach { drawn(it) }
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * A finger on [view]'s window at view-local pixels (x0, y0, x1, y1, ...): down at the first
   * point, a move to each next one 16 ms apart, then up (or cancel).
   */
  fun touch(view: View, vararg xy: Float, cancel: Boolean = false) {
    val at = IntArray(2).also { view.getLocationOnScreen(it) }
    val down = SystemClock.uptimeMillis()
    fun send(action: Int, i: Int) {
      val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xy[i] + at[0], xy[i + 1] + at[1], 0)
      view.rootView.dispatchTouchEvent(event)
      event.recycle()
    }
    send(MotionEvent.ACTION_DOWN, 0)
    for (i in 2 until xy.size step 2) { advance(16); send(MotionEvent.ACTION_MOVE, i) }
    advance(16)
    send(if (cancel) MotionEvent.ACTION_CANCEL else MotionEvent.ACTION_UP, xy.size - 2)
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Places a home-screen widget of the app's provider `<package>.widget.[name]` (declared in the
   * manifest), [width] × [height] dp, as a launcher does; returns its id.
   */
  @Suppress("UNCHECKED_CAST")
  fun placeWidget(name: String, width: Int, height: Int): Int {
    val context = appContext.reactContext!!
    val manager = AppWidgetManager.getInstance(context)
    val provider = Class.forName("${context.packageName}.widget.$name") as Class<out AppWidgetProvider>
    // The first layout comes from the provider's info, which its manifest entry names.
    val info = context.packageManager.getReceiverInfo(ComponentName(context, provider), PackageManager.GET_META_DATA)
      .loadXmlMetaData(context.packageManager, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)
    while (info.next() != XmlPullParser.START_TAG) continue
    val id = shadowOf(manager).createWidget(provider, info.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0))
    manager.updateAppWidgetOptions(id, Bundle().apply {
      putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width)
      putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height)
    })
    return id
  }

  /** The widget [id] as the launcher shows it, laid out at the size it was placed with. */
  fun widgetView(id: Int): View {
    val context = appContext.reactContext!!
    val manager = AppWidgetManager.getInstance(context)
    val options = manager.getAppWidgetOptions(id)
    val density = context.resources.displayMetrics.density
    return shadowOf(manager).getViewFor(id).apply {
      measure(View.MeasureSpec.makeMeasureSpec((options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) * density).toInt(), View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec((options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) * density).toInt(), View.MeasureSpec.EXACTLY))
      layout(0, 0, measuredWidth, measuredHeight)
    }
  }

  /** [view] drawn over a grey backdrop (the video it sits on), as PNG bytes. */
  fun render(view: View): ByteArray =
    java.io.ByteArrayOutputStream().also { drawn(view).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

  private fun drawn(view: View) = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also {
    Canvas(it).apply { drawColor(0xFF707070.toInt()); view.draw(this) }
  }

  fun enterBackground() = modules.values.forEach { d -> d.onActivityEntersBackground.forEach { it() } }


  companion object {
    /** JSON text of a value a module returns or sends. */
    fun json(value: Any?): String = when (value) {
      null, Unit -> "null"
      is Map<*, *> -> JSONObject(value.mapKeys { it.key.toString() }.mapValues { JSONObject.wrap(unwrap(it.value)) }).toString()
      is List<*>, is Array<*> -> JSONArray(value.let { if (it is Array<*>) it.toList() else it as List<*> }.map { JSONObject.wrap(unwrap(it)) }).toString()
      is String -> JSONObject.quote(value).replace("\\/", "/")
      else -> value.toString()
    }

    private fun unwrap(value: Any?): Any? = when (value) {
      is Map<*, *>, is List<*> -> JSONObject.wrap(value)
      else -> value
    }

    /** JSON-like Kotlin values of a JSON array text: numbers, strings, booleans, lists, maps, null. */
    fun parseArgs(text: String): List<Any?> = plain(JSONArray(text)) as List<Any?>

    private fun plain(value: Any?): Any? = when (value) {
      JSONObject.NULL -> null
      is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
      is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
      else -> value
    }
  }
}
