package leftovers

import Te.a_2
import android.os.Bundle
import android.util.Log
import android.view.View
import app.callback.RequestCallback
import app.request.LocalModelSupport
import app.request.RequestAction
import app.session.ChannelHandlers
import app.session.ConnectionStateMachine
import app.session.GroupHandlers
import app.session.HandlerPair
import app.session.ListHandlers
import app.session.RestoreHandlers
import app.session.SessionHandlers
import connection.ConnectionState
import event.ChannelEvent
import event.SessionEvent
import expo.modules.video.PlayerCounterGetter
import expo.modules.video.PlayerDurationGetter
import expo.modules.video.PlayerFlagGetter
import expo.modules.video.PlayerSourceGetter
import expo.modules.video.PlayerStateGetter
import expo.modules.video.PlayerStatusAction
import expo.modules.video.PlayerTrackGetter
import expo.modules.video.PlayerValueGetter
import expo.modules.video.ResetPlayerAction
import expo.modules.video.RunFirstAction
import expo.modules.video.RunSecondAction
import expo.modules.video.ThumbnailHeightGetter
import expo.modules.video.ThumbnailRateMapper
import expo.modules.video.ThumbnailTimeMapper
import expo.modules.video.ThumbnailWidthGetter
import expo.modules.video.VideoPlayerClassProvider
import expo.modules.video.VideoThumbnail
import expo.modules.video.player.VideoPlayer
import expo.modules.video.records.SubtitleTrack
import kotlin.reflect.KType
import kotlin.reflect.jvm.internal.impl.descriptors.runtime.components.ReflectKotlinClass
import kotlin.reflect.jvm.internal.impl.load.kotlin.KotlinJvmBinaryClass
import layoutanimation.LayoutAnimationController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import permissions.PermissionStatus
import permissions.PermissionsResponse
import screenevents.DidAppearEvent
import screenevents.DidDisappearEvent
import screenevents.WillAppearEvent
import screenevents.WillDisappearEvent
import timing.TimeSpan

@RunWith(RobolectricTestRunner::class)
class LibraryLeftoversTest {
  @Test
  fun handlerHoldersStartAsNoOpsAndKeepWhatReplacesThem() {
    val seen = ArrayList<Any>()
    ChannelHandlers().apply {
      eventHandler(ChannelEvent()); readyHandler(); errorHandler(Exception()); finishHandler(); failureHandler(Exception())
      eventHandler = { seen.add(it) }
      val event = ChannelEvent()
      eventHandler(event)
      assertSame(event, seen.single())
    }
    ListHandlers().apply { listHandler(listOf(1)); listHandler = { seen.add(it) }; listHandler(listOf(2)) }
    GroupHandlers().apply { errorHandler(Exception()); errorHandler = { seen.add(it.message!!) }; errorHandler(Exception("lost")) }
    HandlerPair().apply { disconnectHandler(); disconnectHandler = { seen.add("closed") }; disconnectHandler() }
    SessionHandlers().apply { eventHandler(SessionEvent()); errorHandler(Exception()) }
    RestoreHandlers().apply { restoreHandler(Bundle()); failureHandler(Exception()) }
    assertEquals(listOf(listOf(2), "lost", "closed"), seen.drop(1))
  }

  @Test
  fun connectionStateMachineSetsTheStateThenRunsTheBlock() {
    var disconnects = 0
    val machine = ConnectionStateMachine { disconnects++ }
    val seen = ArrayList<Pair<String, ConnectionState>>()
    machine.connectingBlock()
    assertEquals(ConnectionState.Disconnected, machine.state)
    machine.onConnecting { seen += "connecting" to machine.state }
    machine.onError { seen += it.message!! to machine.state }
    machine.onDisconnected { seen += "disconnected" to machine.state }
    machine.connectingBlock()
    machine.errorBlock(Exception("refused"))
    machine.disconnect()
    machine.disconnectedBlock()
    assertEquals(listOf("connecting" to ConnectionState.Connecting, "refused" to ConnectionState.Failed,
      "disconnected" to ConnectionState.Disconnected), seen)
    assertEquals(1, disconnects)
  }

  @Test
  fun screenEventsCarryTheirNamesTagsAndAnEmptyPayload() {
    val events = listOf(DidAppearEvent(7, 1), WillAppearEvent(7, 1), DidDisappearEvent(7, 1), WillDisappearEvent(7, 1))
    assertEquals(listOf("topDidAppear", "topWillAppear", "topDidDisappear", "topWillDisappear"), events.map { it.getEventName() })
    assertEquals(listOf("onDidAppear", "onWillAppear", "onDidDisappear", "onWillDisappear"), events.map { it.getRegistrationName() })
    assertEquals(DidAppearEvent.getEventName(), events[0].getEventName())
    for (event in events) {
      assertEquals(7 to 1, event.viewTag to event.surfaceId)
      assertTrue(event.getEventData().toHashMap().isEmpty())
      assertEquals(0.toShort(), event.getCoalescingKey())
    }
  }

  @Test
  fun layoutAnimationControllerLogsAndNeverAnimates() {
    ShadowLog.clear()
    val controller = LayoutAnimationController()
    val view = View(RuntimeEnvironment.getApplication())
    controller.configure(null, null)
    controller.animateViewWithListener(view) {}
    controller.animateLayoutUpdate(view, 0, 0, 10, 10)
    assertFalse(controller.isAnimating(view))
    controller.reset()
    val logs = ShadowLog.getLogsForTag("LayoutAnimationController")
    assertEquals(5, logs.size)
    assertTrue(logs.all { it.type == Log.ERROR })
  }

  @Test
  fun permissionsResponseHoldsAndComparesItsValues() {
    val granted = PermissionsResponse(PermissionStatus.GRANTED, true)
    assertEquals(PermissionStatus.GRANTED to true, granted.status to granted.canAskAgain)
    assertEquals(granted, PermissionsResponse(PermissionStatus.GRANTED, true))
    assertEquals(granted.hashCode(), PermissionsResponse(PermissionStatus.GRANTED, true).hashCode())
    assertNotEquals(granted, PermissionsResponse(PermissionStatus.GRANTED, false))
    assertEquals("PermissionsResponse(status=DENIED, canAskAgain=false)", PermissionsResponse(PermissionStatus.DENIED, false).toString())
  }

  @Repeatable
  annotation class Tag(val value: String)

  @Test
  fun specialAnnotationsAndTheContainerMetaAnnotation() {
    assertEquals(listOf("kotlin/Metadata", "org/jetbrains/annotations/NotNull", "org/jetbrains/annotations/Nullable",
      "java/lang/annotation/Target", "java/lang/annotation/Retention", "java/lang/annotation/Documented"), a_2.b().map { it.asString() })
    assertEquals("java/lang/annotation/Repeatable", a_2.a().asString())
    // kotlin-reflect's reading of a compiled class's annotations.
    fun binary(klass: Class<*>) = ReflectKotlinClass::class.java.getField("Factory").get(null)
      .let { it.javaClass.getMethod("create", Class::class.java).invoke(it, klass) as KotlinJvmBinaryClass }
    assertTrue(a_2.c(binary(Class.forName(Tag::class.java.name + "\$Container"))))
    assertFalse(a_2.c(binary(Tag::class.java)))
  }

  @Test
  fun videoGettersReadThePlayerAndActionsReachTheSharedState() {
    val track = SubtitleTrack()
    val player = VideoPlayer().apply { counter = 3; duration = 12.5; flag = true; source.value = "file:///a.mp4"; this.track = track; value = 0.5 }
    val args = arrayOf<Any>(player)
    assertEquals(listOf(3, 12.5, true, "file:///a.mp4", "paused", track, 0.5), listOf(PlayerCounterGetter()(args), PlayerDurationGetter()(args),
      PlayerFlagGetter()(args), PlayerSourceGetter()(args), PlayerStateGetter()(args), PlayerTrackGetter()(args), PlayerValueGetter()(args)))
    player.player.play()
    assertEquals("playing", PlayerStateGetter()(args))

    val thumbnail = arrayOf<Any>(VideoThumbnail(320, 180, 1500, 1480))
    assertEquals(320 to 180, ThumbnailWidthGetter()(thumbnail) to ThumbnailHeightGetter()(thumbnail))
    assertEquals(1500L to 1480L, (ThumbnailRateMapper()(thumbnail) as TimeSpan).milliseconds to (ThumbnailTimeMapper()(thumbnail) as TimeSpan).milliseconds)

    RunFirstAction()()
    assertEquals("foreground", PlayerStatusAction()(emptyArray()))
    RunSecondAction()()
    assertEquals("background", PlayerStatusAction()(emptyArray()))
    ResetPlayerAction()(emptyArray())
    assertEquals("idle", PlayerStatusAction()(emptyArray()))
    assertTrue((VideoPlayerClassProvider() as KType).isMarkedNullable)
  }

  @Test
  fun requestCallbackNeedsOnlyOnAction() {
    val actions = ArrayList<RequestAction>()
    val callback = object : RequestCallback { override fun onAction(request: RequestAction) { actions += request } }
    callback.onCancel()
    callback.onExtras(Bundle())
    callback.onAction(RequestAction())
    assertFalse(callback.handleResponse(LocalModelSupport()))
    assertEquals(1, actions.size)
  }
}
