/*
 * Keeps a floating bubble overlay alive as a foreground service and turns its gestures into three
 * screen-reading flows. A tap grabs one frame, runs OCR and hands the frame and its lines to the
 * word picker through CaptureStore. A touch-down opens MagnifierLens over a fresh frame. A
 * long-press starts live captions from the screen's audio. Each flow needs a ScreenCapturer,
 * obtained once through ProjectionConsentActivity, whose result returns as ACTION_PROJECTION;
 * pendingLensStart and pendingLongPress decide what follows the grant. The busy flag serializes
 * the flows, and activity lifecycle counts suspend the bubble and captions while this app's own
 * screens are started.
 */
package expo.modules.viwabubble

import android.app.Activity
import android.app.ActivityOptions
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.service.quicksettings.TileService
import android.util.Log
import android.widget.Toast
import app.caption.CaptionBubble
import app.caption.DrawableRes
import app.caption.MediaPauseController
import app.caption.ScreenCapturer
import app.caption.StringRes
import app.dictionary.DictionaryLookup
import expo.modules.viwaanywhere.AppStorage
import expo.modules.viwaanywhere.ViwaAnywhereActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import anywhere.sheet.ListenerHub

/**
 * Runs the floating bubble. Its gestures start a screen capture with OCR, the
 * magnifier lens, or live captions; a picked word opens the dictionary sheet over
 * the app in front.
 */
class BubbleService : Service() {

  /**
   * Main dispatcher so launched work can touch the bubble and overlays directly; SupervisorJob
   * keeps one failed launch from cancelling its siblings. onDestroy cancels the scope, which also
   * drops any pending delayed mood reset.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  /**
   * Built only when isKnownWord first checks an OCR or lens candidate.
   */
  private val dictionary: DictionaryLookup by lazy { DictionaryLookup(this) }

  private var bubble: ViwaBubbleController? = null
  /**
   * Non-null once consent was granted and capture started; every gesture tests it to choose
   * between capturing now and asking for consent. onProjectionEnded sets it back to null, so the
   * next gesture asks again.
   */
  private var projection: ScreenCapturer? = null
  private var ocr: OcrEngine? = null
  /**
   * Assigned in onCreate, which runs before any onStartCommand or gesture can use it.
   */
  private lateinit var media: MediaPauseController
  /**
   * Non-null exactly while captions run; a second long-press reads it to turn them off.
   */
  private var captions: CaptionEngine? = null
  private var captionOverlay: CaptionBubble? = null

  // Guards against stacking capture flows: a second gesture waits until the
  // first one has finished.
  private var busy = false

  // True while a consent is being waited on. The two gestures ask for the same
  // thing; what differs is what happens once the permission comes back.
  private var pendingLongPress: Boolean = false
  /**
   * Set by startLensCapture; startProjection checks it before pendingLongPress, so if both were
   * set the lens branch wins.
   */
  private var pendingLensStart: Boolean = false

  /**
   * Non-null while a lens is on screen: the gesture listener forwards moves and lifts to it, and
   * startLensCapture refuses to open a second one. onLensDone clears it.
   */
  private var lens: MagnifierLens? = null
  /**
   * Whether the current tap or lens flow paused playing media; only reported in the capture and
   * lens events.
   */
  private var pausedMedia: Boolean = false

  // When the current capture started, for the read-out.
  private var captureStartedAt = 0L

  // Started activities of this app, apart from the capture screens; see
  // updateControlVisibility.
  private var nonViwaActivityCount = 0
  /**
   * Kept by onActivityStarted and onActivityStopped; decrements clamp at zero, because screens
   * started before registration in onCreate were never counted and their stop would otherwise
   * drive the count negative.
   */
  private var viwaActivityCount = 0

  // One offline-pack toast per service run.
  private var offlineNoticeShown = false

  /**
   * Registered in onCreate and unregistered in onDestroy; only start and stop change the counts,
   * the other callbacks are no-ops.
   */
  private val activityCallbacks = object : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {
      if (isOwnActivity(activity)) {
        return
      }

      // The sheet activity gets its own count because updateControlVisibility treats it
      // differently from the rest of the app's screens.
      if (activity is ViwaAnywhereActivity) {
        viwaActivityCount += 1
      } else {
        nonViwaActivityCount += 1
      }

      updateControlVisibility()
    }
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {
      if (isOwnActivity(activity)) {
        return
      }

      if (activity is ViwaAnywhereActivity) {
        // Clamped at zero for the same reason as the counts above.
        viwaActivityCount = (viwaActivityCount - 1).coerceAtLeast(0)
      } else {
        nonViwaActivityCount = (nonViwaActivityCount - 1).coerceAtLeast(0)
      }

      updateControlVisibility()
    }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
  }

  /**
   * Passed to the bubble controller; it maps a press on the bubble to the magnifier lens, and
   * every later callback is a no-op when no lens exists.
   */
  private val bubbleListener = object : ViwaBubbleController.BubbleGestureListener {
    override fun onDown(x: Float, y: Float): Boolean {
      // False when busy, a lens already exists, the login gate fails or consent must first be
      // asked; true only once a lens overlay was created.
      return startLensCapture(x, y)
    }

    override fun onDrag(x: Float, y: Float) {
      lens?.onTouchMove(x, y)
    }

    override fun onUp(x: Float, y: Float) {
      lens?.onTouchUp(x, y)
    }

    override fun cancel() {
      lens?.dismiss()
    }
  }

  /**
   * Started-only service; binding returns no interface.
   */
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)

    // Re-place the bubble and the captions for the new screen.
    bubble?.resetPosition()
    captionOverlay?.onConfigChanged()
  }

  override fun onCreate() {
    super.onCreate()

    // Companion flag read by isServiceRunning and stopService; set first so a stop request can
    // reach this instance.
    running = true
    media = MediaPauseController(this)

    // Lets the quick settings tile pick up that the bubble is now on.
    requestTileListening(this)
    application.registerActivityLifecycleCallbacks(activityCallbacks)
  }

  /**
   * Action intents are handled first and return early without touching foreground state;
   * ACTION_START, or a null intent, goes on to the start path. Every branch returns
   * START_NOT_STICKY, so the system does not recreate the service after killing it.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_PROJECTION -> {
        startProjection(intent)
        return START_NOT_STICKY
      }
      ACTION_STOP -> {
        // The "from" extra becomes the reason logged in onDestroy; the notification's stop action
        // carries none, hence the "notification" default.
        stopReason = intent.getStringExtra("from") ?: "notification"
        stopSelf()
        return START_NOT_STICKY
      }
      ACTION_SHEET_CLOSED -> {
        // The sheet closed: resume what the capture paused.
        media.resumeMusic()
        return START_NOT_STICKY
      }
      ACTION_CAPTURE_CLOSED -> {
        // The picker closed: resume the media and come back to ready.
        media.resumeMusic()

        // Back to ready: the picker flow held busy since the tap, so this is where it is released.
        bubble?.show("happy")
        busy = false
        return START_NOT_STICKY
      }
      ACTION_PROJECTION_DENIED -> {
        // Clearing both flags means a later grant is treated as a plain tap; busy itself is
        // released after the mood delay in showMoodResource.
        pendingLongPress = false
        pendingLensStart = false
        Log.i(TAG, "screen capture refused")

        showMoodResource(StringRes.projectionDeniedMessage, "idle")
        return START_NOT_STICKY
      }
    }

    // Called before any early return: a service started with startForegroundService has to call
    // startForeground soon after. Passing the projection state keeps the mediaProjection type
    // while capture is live.
    updateForeground(projection != null)

    // The overlay permission can be revoked between startService's check and this point.
    if (!Settings.canDrawOverlays(this)) {
      showToast(getString(StringRes.overlayPermissionMessage))
      stopSelf()
      return START_NOT_STICKY
    }

    // A repeated start while the bubble is up only refreshes the notification above.
    if (bubble != null) {
      return START_NOT_STICKY
    }

    val source = intent?.getStringExtra("from") ?: "settings"

    // On failure requireLogin has already opened the bubble screen and called stopSelf.
    if (!requireLogin(source)) {
      return START_NOT_STICKY
    }

    // Started from settings, count one non-sheet screen as started, since any screen started
    // before registration in onCreate was never counted; the bubble then stays suspended until a
    // stop brings the count to zero.
    if (source == "settings") {
      nonViwaActivityCount = nonViwaActivityCount.coerceAtLeast(1)
    }

    // Attached once per service run; later starts stop at the bubble != null check.
    bubble = ViwaBubbleController(
      context = this,
      onTap = { onTap() },
      onDismiss = { onDismissed() },
      onLongPress = { onLongPress() },
      gestureListener = bubbleListener
    ).also { it.attach() }

    // Applies the current counts at once, so the bubble starts suspended when an app screen is
    // already counted.
    updateControlVisibility()
    AppStorage.appendEvent(this, "anywhere_bubble_enabled", mapOf("from" to source))
    return START_NOT_STICKY
  }

  /**
   * Unregisters the callbacks first so no visibility update reaches half-torn-down overlays, and
   * cancels the scope before destroying the bubble so no delayed mood reset touches it; media
   * resumes last in case a flow left it paused.
   */
  override fun onDestroy() {
    running = false
    application.unregisterActivityLifecycleCallbacks(activityCallbacks)

    // Only a run that passed the gate and attached a bubble logs a disable; gated runs are logged
    // as login_shown instead.
    if (bubble != null) {
      AppStorage.appendEvent(this, "anywhere_bubble_disabled", mapOf("from" to stopReason))
    }

    lens?.dismiss()
    lens = null

    scope.cancel()
    bubble?.destroy()
    bubble = null
    captions?.stop()
    captions = null
    ListenerHub.setIntListener(null)
    ListenerHub.setBoxedListener(null)
    captionOverlay?.hide()
    captionOverlay = null
    projection?.release()
    projection = null
    ocr?.close()
    ocr = null
    media.resumeMusic()

    // Ask the tile to refresh its state.
    requestTileListening(this)

    super.onDestroy()
  }

  // === Capture flow ========================================================

  // Who turned the bubble off, for the read-out. The gate and a manual stop both
  // land in the same onDestroy.
  private var stopReason: String = "system"

  /**
   * Returns true only for the Open auth state. Otherwise it logs, shows a toast, opens the bubble
   * screen, sets stopReason and stops the service, so callers must return at once on false. Every
   * gesture calls it, so a sign-out while the bubble is up ends the service on the next gesture.
   */
  private fun requireLogin(from: String): Boolean {
    // Only Open lets the bubble through; otherwise the bubble screen opens and
    // the service stops.
    if (BubbleSettings.getAuthState(this) == BubbleSettings.AuthState.Open) {
      return true
    }

    AppStorage.appendEvent(this, "anywhere_bubble_login_shown", mapOf("from" to from))
    showToast(getString(StringRes.loginRequiredMessage))

    // setPackage keeps the deep link inside this app; NEW_TASK is required to start an activity
    // from a service context.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("viwaapp://bubble"))
      .setPackage(packageName)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    // A failure to open the screen is only logged; the service still stops below.
    try {
      startActivity(intent)
    } catch (error: Throwable) {
      Log.w(TAG, "could not open the bubble screen", error)
    }

    stopReason = "gate"
    stopSelf()
    return false
  }

  /**
   * Dismissing the bubble ends the whole service with the "trash" reason.
   */
  private fun onDismissed() {
    stopReason = "trash"
    stopSelf()
  }

  /**
   * Order: gate, then API level, then toggle off, then start directly when capture is live, and
   * only then ask for consent.
   */
  private fun onLongPress() {
    if (!requireLogin("long_press")) {
      return
    }

    // Captions listen to the screen's own audio, which only exists from Android 10
    // on.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      showToast(getString(StringRes.longPressUnsupportedMessage))
      return
    }

    // A second long-press turns captions off.
    if (captions != null) {
      stopCaptions()
      return
    }

    val havePermission = projection != null

    if (havePermission) {
      startCaptionsCapture()
      return
    }

    // Same permission the tap capture uses; startProjection starts the captions
    // once it is granted.
    if (busy) {
      return
    }

    // Both flags are cleared by startProjection on grant or by ACTION_PROJECTION_DENIED; if the
    // consent screen cannot start they are undone here so the next gesture is not blocked.
    busy = true
    pendingLongPress = true

    val intent = Intent(this, ProjectionConsentActivity::class.java).addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION or Intent.FLAG_ACTIVITY_NO_ANIMATION
    )

    try {
      startActivity(intent)
    } catch (error: Throwable) {
      busy = false
      pendingLongPress = false
    }
  }

  /**
   * Runs on the main scope, posted from the capturer's end callback. It drops everything that
   * depends on the projection and nulls the reference so the next gesture asks for consent again;
   * the running checks keep it from logging or re-promoting once onDestroy has begun.
   */
  private fun onProjectionEnded() {
    Log.i(TAG, "screen capture stopped")

    lens?.dismiss()

    captions?.stop()
    captions = null
    ListenerHub.setIntListener(null)
    ListenerHub.setBoxedListener(null)
    captionOverlay?.hide()
    captionOverlay = null
    projection = null

    if (running) {
      AppStorage.appendEvent(this, "anywhere_bubble_projection_stopped", emptyMap())
    }

    if (running) {
      updateForeground(projecting = false)
      bubble?.setMood("sleepy")
    }
  }

  /**
   * The overlay is built first because the engine's text callback writes into it; nothing is
   * stored in captions or captionOverlay until engine.start succeeds, so a failed start leaves no
   * state behind and the overlay is never shown.
   */
  private fun startCaptionsCapture() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      return
    }

    val p = projection ?: return

    val overlay = CaptionBubble(
      context = this,
      onWord = { word, line -> onCaptionWord(word, line) },
      onClose = { stopCaptions() }
    )

    val engine = CaptionEngine(
      context = this,
      projection = p.projection,
      onText = { text, isFinal -> overlay.addUtterance(text, isFinal) },
      onProblem = { problem -> onCaptionProblem(problem) },
      onPackReady = { onCaptionPackReady() },
      onLocalLoading = { available ->
        captionOverlay?.setStatus(
          getString(if (available) StringRes.captionsOnStatus else StringRes.captionsOffStatus)
        )
      },
    )

    if (!engine.start()) {
      return
    }

    captions = engine

    AppStorage.appendEvent(
      this,
      "anywhere_captions_started",
      mapOf("on_device" to engine.offlineCapable, "engine" to engine.engine)
    )

    overlay.show()
    captionOverlay = overlay

    // Keyboard height and anchor x reach the overlay through ListenerHub; every path that stops
    // captions clears both listeners.
    ListenerHub.setIntListener { keyboardHeight ->
      captionOverlay?.setKeyboardHeight(keyboardHeight)
    }

    ListenerHub.setBoxedListener { anchorX ->
      captionOverlay?.setAnchorX(anchorX)
    }

    // Applies the current activity counts to the newly shown overlay.
    updateControlVisibility()
  }

  // The capture screens are not counted.
  private fun isOwnActivity(activity: Activity): Boolean =
    activity is BubbleCaptureActivity || activity is ProjectionConsentActivity

  /**
   * With only the sheet started (0 other, 1 sheet) the bubble is suspended and captions stay
   * visible and focused; with any other app screen (1 other) captions are hidden too; with none
   * counted the bubble is active and captions show unfocused.
   */
  private fun updateControlVisibility() {
    bubble?.setSuspended(nonViwaActivityCount + viwaActivityCount > 0)
    captionOverlay?.setHidden(nonViwaActivityCount > 0)
    captionOverlay?.setFocused(viwaActivityCount > 0)
  }

  /**
   * Media paused here is resumed by ACTION_SHEET_CLOSED when the sheet's close intent comes back.
   */
  private fun onCaptionWord(word: String, line: String) {
    media.pauseMusicIfPlaying()
    openWordSheet(word, line, "captions")
  }

  /**
   * Reads the consent result from the "resultCode" and "resultData" extras; a missing result code
   * defaults to RESULT_CANCELED.
   */
  private fun startProjection(intent: Intent) {
    val resultCode = intent.getIntExtra("resultCode", Activity.RESULT_CANCELED)
    val data: Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      intent.getParcelableExtra("resultData", Intent::class.java)
    } else {
      @Suppress("DEPRECATION")
      intent.getParcelableExtra("resultData")
    }

    if (data == null) {
      showMoodResource(StringRes.captureFailedMessage, "idle")
      return
    }

    // The foreground service type has to include mediaProjection before
    // getMediaProjection is called.
    updateForeground(projecting = true)

    val manager = getSystemService(MediaProjectionManager::class.java)
    // getMediaProjection can throw; any failure is logged and treated like a null projection.
    val mediaProjection = runCatching { manager.getMediaProjection(resultCode, data) }.getOrElse { error ->
      Log.w(TAG, "getMediaProjection failed", error)
      null
    }

    if (mediaProjection == null) {
      // Undo the widened service type now that it will not be used.
      updateForeground(projecting = false)
      showMoodResource(StringRes.captureFailedMessage, "idle")
      return
    }

    // The capturer's end callback is re-posted to the main scope so onProjectionEnded runs on the
    // main thread.
    val capturer = ScreenCapturer(this, mediaProjection) { scope.launch { onProjectionEnded() } }
    capturer.start()
    projection = capturer

    // The touch that asked for the lens is gone by now, so the flow only reports readiness and
    // releases busy; the next press opens the lens. Order matters: lens, then long-press, and with
    // neither flag set the grant came from a tap.
    if (pendingLensStart) {
      pendingLensStart = false
      busy = false
      bubble?.show("happy")
      showToast(getString(StringRes.projectionReadyMessage))
      return
    }

    if (pendingLongPress) {
      pendingLongPress = false
      busy = false
      bubble?.show("happy")
      startCaptionsCapture()
      return
    }

    // A tap asked for this: give the consent screen a moment to leave, then read
    // what is on the screen behind it.
    scope.launch {
      delay(350)
      captureAndRecognize()
    }
  }

  /**
   * Checks busy before the gate, so a tap during another flow neither logs nor stops anything.
   */
  private fun onTap() {
    if (busy || !requireLogin("tap")) {
      return
    }

    busy = true
    // Start time for the "ms" figure in the capture event.
    captureStartedAt = System.currentTimeMillis()

    pausedMedia = media.pauseMusicIfPlaying()

    val p = projection

    if (p == null) {
      // No capture permission yet: hide the bubble and ask for it. busy stays true
      // while the consent screen is in front; startProjection continues the flow
      // on grant.
      scope.launch {
        bubble?.hideAnimated()

        val intent = Intent(this@BubbleService, ProjectionConsentActivity::class.java).addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION or Intent.FLAG_ACTIVITY_NO_ANIMATION
        )

        try {
          this@BubbleService.startActivity(intent)
        } catch (error: Throwable) {
          Log.w(TAG, "could not open the capture dialog", error)
          showMoodResource(StringRes.captureFailedMessage, "idle")
        }
      }

      return
    }

    // Capture is already live, so the frame is read at once with no consent delay.
    scope.launch { captureAndRecognize() }
  }

  /**
   * Unlike onTap, it refuses while a lens exists and releases busy itself when the consent screen
   * cannot open.
   */
  private fun startLensCapture(x: Float, y: Float): Boolean {
    if (busy || lens != null) {
      return false
    }

    if (!requireLogin("lens")) {
      return false
    }

    // Held until onLensDone, or until startProjection handles the grant.
    busy = true

    if (projection == null) {
      pendingLensStart = true

      val intent = Intent(this, ProjectionConsentActivity::class.java).addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION or Intent.FLAG_ACTIVITY_NO_ANIMATION
      )

      try {
        startActivity(intent)
      } catch (error: Throwable) {
        Log.w(TAG, "could not open the capture dialog", error)
        pendingLensStart = false
        busy = false
      }

      return false
    }

    captureStartedAt = System.currentTimeMillis()
    pausedMedia = media.pauseMusicIfPlaying()

    // Both readers share the single OcrEngine and the dictionary filter; region reads upscale the
    // crop by 2 and both skip the status bar height.
    val overlay = MagnifierLens(
      context = this,
      scope = scope,
      recognize = { screenshot ->
        ocr().recognize(screenshot, readStatusBarHeight()) { text ->
          isKnownWord(text)
        }
      },
      recognizeRegion = { screenshot, rect ->
        ocr().recognizeRegion(screenshot, rect, upscale = 2f, statusBarHeight = readStatusBarHeight()) { text ->
          isKnownWord(text)
        }
      },
      onDone = { outcome ->
        onLensDone(outcome)
      }
    )

    lens = overlay

    // Places the lens at the touch point before the frame arrives.
    overlay.onTouchMove(x, y)

    scope.launch {
      bubble?.showAnimated()

      // The projection is read again inside the coroutine because it may have ended since the
      // check above; a null frame ends the lens as "no_frame".
      val screenshot = projection?.captureFrame()
      if (screenshot == null) {
        overlay.dismiss("no_frame")
      } else {
        overlay.startWithScreenshot(screenshot)
      }
    }

    return true
  }

  /**
   * A picked word releases busy at once and opens the sheet, leaving media paused until
   * ACTION_SHEET_CLOSED. Failures show a mood message whose delayed reset releases busy; any other
   * outcome resumes media and releases busy immediately.
   */
  private fun onLensDone(outcome: MagnifierLens.Outcome) {
    lens = null

    AppStorage.appendEvent(
      this,
      "anywhere_lens_used",
      mapOf(
        "outcome" to outcome.kind,
        "words" to outcome.words,
        "ocr_ms" to outcome.ocrMs,
        "region_reads" to outcome.regionReads,
        "ms" to outcome.elapsedMs,
        "paused_media" to pausedMedia
      )
    )

    if (outcome.kind == "picked" && outcome.text != null) {
      busy = false
      bubble?.show("happy")
      openWordSheet(outcome.text!!, outcome.context, "lens")
      return
    }

    when {
      // Checked before drm, so a missing frame is never reported as DRM.
      outcome.kind == "no_frame" -> {
        showMoodResource(StringRes.captureFailedMessage, "idle")
      }
      outcome.drm -> {
        showMoodResource(StringRes.drmBlockedMessage, "sad")
      }
      outcome.kind == "empty" -> {
        showMoodResource(StringRes.emptyLensMessage, "confused")
      }
      else -> {
        media.resumeMusic()
        bubble?.show("idle")
        busy = false
      }
    }
  }

  private fun onCaptionPackReady() {
    captionOverlay?.setStatus(getString(StringRes.captionsOffStatus))

    showToast(getString(StringRes.captionPackReadyMessage))

    AppStorage.appendEvent(this, "anywhere_captions_pack_ready", emptyMap())
  }

  private fun onCaptionProblem(problem: CaptionEngine.CaptionProblem) {
    Log.w(TAG, "captions problem $problem")

    when (problem) {
      // Status and event are repeated each time; only the toast is limited by offlineNoticeShown.
      CaptionEngine.CaptionProblem.NoOfflinePack -> {
        captionOverlay?.setStatus(getString(StringRes.noOfflinePackStatus))

        AppStorage.appendEvent(this, "anywhere_captions_pack_missing", emptyMap())

        // The toast is shown once per service run; the status stays.
        if (!offlineNoticeShown) {
          offlineNoticeShown = true
          showToast(getString(StringRes.noOfflinePackMessage))
        }
      }
      CaptionEngine.CaptionProblem.NeedsLocalModel -> {
        AppStorage.appendEvent(this, "anywhere_captions_pack_missing", mapOf("engine" to "local"))
        showToast(getString(StringRes.needsLocalModelMessage))
      }
      // Only this problem stops the captions; the other handled cases leave them running, and
      // unhandled ones are ignored.
      CaptionEngine.CaptionProblem.NoRecognizer -> {
        showToast(getString(StringRes.noRecognizerMessage))
        stopCaptions()
      }
      else -> Unit
    }
  }

  /** Opens the word sheet over whatever is on screen. */
  private fun openWordSheet(word: String, context: String, source: String) {
    // Sent back when the sheet closes, so the paused media resumes.
    val closed = PendingIntent.getService(
      this,
      3,
      Intent(this, BubbleService::class.java).setAction(ACTION_SHEET_CLOSED),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    // EXTRA_PROCESS_TEXT carries the word, CONTEXT the line it came from and ENTRY the flow that
    // opened it.
    val intent = Intent(this, ViwaAnywhereActivity::class.java)
      .putExtra(Intent.EXTRA_PROCESS_TEXT, word)
      .putExtra("expo.modules.viwaanywhere.CONTEXT", context)
      .putExtra("expo.modules.viwaanywhere.ENTRY", source)
      .putExtra("expo.modules.viwaanywhere.ON_CLOSE", closed)
      .addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or
          Intent.FLAG_ACTIVITY_NO_USER_ACTION or
          Intent.FLAG_ACTIVITY_NO_ANIMATION
      )

    // Zero enter and exit animations, so the sheet appears over the current app without a
    // transition.
    val options = ActivityOptions.makeCustomAnimation(this, 0, 0).toBundle()

    try {
      startActivity(intent, options)
    } catch (error: Throwable) {
      Log.w(TAG, "could not open the sheet", error)
    }
  }

  // === Helpers =============================================================

  /**
   * One engine for the whole service life, created on first use and closed in
   * onDestroy.
   */
  private fun ocr(): OcrEngine = ocr ?: OcrEngine().also { ocr = it }

  // === Odds and ends once the bubble works as a button ======================

  private suspend fun captureAndRecognize() {
    // Checked again because the projection can end during the 350 ms wait in startProjection.
    val p = projection
    if (p == null) {
      showMoodResource(StringRes.captureFailedMessage, "idle")
      return
    }

    // Hidden before capture so the frame is taken without the bubble in it.
    bubble?.hideAnimated()

    val screenshot = p.captureFrame()
    if (screenshot == null) {
      showMoodResource(StringRes.captureFailedMessage, "idle")
      return
    }

    val engine = ocr()
    // A throwing OCR run is treated like a null result: empty-result toast, no event logged.
    val result = runCatching {
      engine.recognize(screenshot, statusBarHeight = readStatusBarHeight()) { text ->
        isKnownWord(text)
      }
    }.getOrElse { error ->
      Log.w(TAG, "OCR failed", error)
      null
    }

    if (result == null) {
      // Every path that does not hand the bitmap to CaptureStore recycles it here.
      screenshot.recycle()
      showMoodResource(StringRes.ocrEmptyMessage, "idle")
      return
    }

    Log.i(
      TAG,
      "OCR ${result.elapsedMs} ms, ${result.rawLines} lines read, " +
        "${result.lines.size} English, black=${result.mostlyBlack}"
    )
    result.lines.forEach { Log.i(TAG, "  «${it.text}» ${it.box}") }

    // Derived from the frame size: a 2400 x 1080 frame is landscape, 1080 x 2400 is portrait, and
    // a square frame counts as portrait.
    val orientation = if (screenshot.width > screenshot.height) "landscape" else "portrait"

    if (result.lines.isEmpty()) {
      screenshot.recycle()

      // Nothing to show: either the window served black frames (DRM), or there
      // was no English text to read.
      AppStorage.appendEvent(
        this,
        if (result.mostlyBlack) "anywhere_bubble_drm_blocked" else "anywhere_bubble_ocr_empty",
        mapOf("orientation" to orientation)
      )

      // mostlyBlack only decides the message when no line passed the filter.
      if (result.mostlyBlack) {
        showMoodResource(StringRes.drmBlockedMessage, "sad")
      } else {
        showMoodResource(StringRes.ocrEmptyMessage, "confused")
      }

      return
    }

    AppStorage.appendEvent(
      this,
      "anywhere_bubble_capture",
      mapOf(
        "orientation" to orientation,
        "paused_media" to pausedMedia,
        "lines" to result.lines.size,
        "ocr_ms" to result.elapsedMs,
        "ms" to (System.currentTimeMillis() - captureStartedAt)
      )
    )

    // Hand the screenshot and its lines to the word picker.
    CaptureStore.replaceCapture(
      CaptureStore.Capture(
        bitmap = screenshot,
        lines = result.lines
      )
    )

    val pickerIntent = Intent(this, BubbleCaptureActivity::class.java).addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION or Intent.FLAG_ACTIVITY_NO_ANIMATION
    )

    try {
      startActivity(pickerIntent)
    } catch (error: Throwable) {
      Log.w(TAG, "could not open the word picker", error)

      // The picker never opened, so the stored capture is dropped rather than left for a later
      // picker.
      CaptureStore.clearCapture()
      showMoodResource(StringRes.captureFailedMessage, "idle")
    }
  }

  /**
   * Runs the lookup on the IO dispatcher; a throwing lookup counts as unknown, so that candidate
   * is dropped.
   */
  private suspend fun isKnownWord(text: String): Boolean =
    withContext(Dispatchers.IO) {
      runCatching { dictionary.lookup(text) != null }.getOrDefault(false)
    }

  /**
   * Same teardown as onProjectionEnded but keeps the projection, so the next long-press restarts
   * captions without consent.
   */
  private fun stopCaptions() {
    captions?.stop()
    captions = null
    ListenerHub.setIntListener(null)
    ListenerHub.setBoxedListener(null)

    captionOverlay?.hide()
    captionOverlay = null

    showToast(getString(StringRes.captionsStoppedMessage))
  }

  // === Plumbing =============================================================

  private fun readStatusBarHeight(): Int {
    // getIdentifier returns 0 when the resource does not exist, and the height then falls back to
    // 0.
    val id = resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (id == 0) 0 else resources.getDimensionPixelSize(id)
  }

  /**
   * Shared failure ending for every flow: toast now, then after 2500 ms resume media, show the
   * mood and release busy, so gestures stay blocked in between.
   */
  private fun showMoodResource(
    message: Int,
    mood: String,
  ) {
    showMoodMessage(
      message = getString(message),
      mood = mood
    )
  }

  private fun showMoodMessage(
    message: String,
    mood: String,
  ) {
    showToast(message)

    scope.launch {
      delay(2500)

      resumeMusicWith(mood)
    }
  }

  /**
   * Releases busy last, after the bubble is shown again.
   */
  private fun resumeMusicWith(mood: String) {
    media.resumeMusic()

    bubble?.show(mood)
    busy = false
  }

  private fun showToast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
  }

  /**
   * Creates the channel once on Android O and later; the launch content intent is left out when
   * the package has no launcher entry.
   */
  private fun buildNotification(): Notification {
    val manager = getSystemService(NotificationManager::class.java)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
      val channel = NotificationChannel(
        CHANNEL_ID,
        getString(StringRes.channelName),
        NotificationManager.IMPORTANCE_LOW
      ).apply {
        setShowBadge(false)
      }

      manager.createNotificationChannel(channel)
    }

    val stop = PendingIntent.getService(
      this,
      1,
      Intent(this, BubbleService::class.java).setAction(ACTION_STOP),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    val launch = packageManager.getLaunchIntentForPackage(packageName)?.let {
      PendingIntent.getActivity(
        this,
        2,
        it,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
    }

    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(this)
    }

    return builder
      .setSmallIcon(getNotificationIcon())
      .setLargeIcon(
        BitmapFactory.decodeResource(
          resources,
          DrawableRes.largeIcon
        )
      )
      .setContentTitle(getString(StringRes.notificationTitle))
      .setContentText(getString(StringRes.notificationText))
      .setOngoing(true)
      .setContentIntent(launch)
      .addAction(Notification.Action.Builder(null, getString(StringRes.stopActionLabel), stop).build())
      .build()
  }

  private fun getNotificationIcon(): Int {
    return DrawableRes.notificationIcon
  }

  /**
   * Called again whenever the projection state changes, to widen or narrow the service type.
   * Android 14+ always uses special use and adds mediaProjection while projecting; 10 to 13 pass a
   * type only while projecting; older releases pass none.
   */
  private fun updateForeground(projecting: Boolean) {
    val notification = buildNotification()

    when {
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> {
        var type = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE

        if (projecting) {
          type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
        }

        startForeground(NOTIFICATION_ID, notification, type)
      }
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && projecting -> {
        startForeground(
          NOTIFICATION_ID,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
        )
      }
      else -> {
        startForeground(NOTIFICATION_ID, notification)
      }
    }
  }

  companion object {
    const val ACTION_START: String = "expo.modules.viwabubble.START"
    const val ACTION_STOP: String = "expo.modules.viwabubble.STOP"

    const val ACTION_PROJECTION: String = "expo.modules.viwabubble.PROJECTION"
    const val ACTION_PROJECTION_DENIED: String = "expo.modules.viwabubble.PROJECTION_DENIED"
    const val ACTION_CAPTURE_CLOSED: String = "expo.modules.viwabubble.CAPTURE_CLOSED"
    const val ACTION_SHEET_CLOSED: String = "expo.modules.viwabubble.SHEET_CLOSED"

    private const val CHANNEL_ID = "viwa-bubble"
    private const val NOTIFICATION_ID = 7300
    private const val TAG = "ViwaBubble"

    /**
     * Each call is wrapped on its own so a failure in the first does not skip the second.
     */
    fun requestTileListening(context: android.content.Context) {
      // Ask the system to rebind the tile so it shows the current state.
      runCatching { BubbleTileService.refresh() }
      runCatching {
        TileService.requestListeningState(
          context,
          ComponentName(context, BubbleTileService::class.java)
        )
      }
    }

    // Whether the service is alive in this process.
    @Volatile private var running: Boolean = false

    /**
     * Read-only view of the volatile flag that onCreate sets and onDestroy clears.
     */
    val isServiceRunning: Boolean
      get() = running

    /**
     * Starts the bubble if overlays are allowed; returns false otherwise.
     */
    fun startService(context: Context, from: String): Boolean {
      // Checked here so callers get false instead of a service that starts and then stops itself.
      if (!Settings.canDrawOverlays(context)) {
        return false
      }

      val intent = Intent(context, BubbleService::class.java)
        .setAction(ACTION_START)
        .putExtra("from", from)

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent)
      } else {
        context.startService(intent)
      }

      return true
    }

    fun stopService(context: Context, from: String) {
      // A no-op when nothing runs, so a stop request never starts a fresh service only to stop it.
      if (!isServiceRunning) {
        return
      }

      // startService instead of stopService, so the intent can carry from.
      context.startService(
        Intent(context, BubbleService::class.java)
          .setAction(ACTION_STOP)
          .putExtra("from", from)
      )
    }
  }
}
