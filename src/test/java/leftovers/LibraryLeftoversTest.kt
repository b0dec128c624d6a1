/*
 * Checks small library classes, each built directly with no host. It covers the connection state
 * machine's callbacks, the screen event classes' tags, and LayoutAnimationController's logging
 * stubs. It also checks SpecialJvmAnnotations' annotation ids and its container check, read
 * through kotlin-reflect's class reader.
 */
package leftovers

import android.util.Log
import android.view.View
import app.session.ConnectionStateMachine
import connection.ConnectionState
import kotlin.reflect.jvm.internal.impl.descriptors.runtime.components.ReflectKotlinClass
import kotlin.reflect.jvm.internal.impl.load.kotlin.KotlinJvmBinaryClass
import layoutanimation.LayoutAnimationController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import reflection.SpecialJvmAnnotations
import screenevents.DidAppearEvent
import screenevents.DidDisappearEvent
import screenevents.WillAppearEvent
import screenevents.WillDisappearEvent

@RunWith(RobolectricTestRunner::class)
class LibraryLeftoversTest {
  @Test
  fun connectionStateMachineSetsTheStateThenRunsTheBlock() {
    var disconnects = 0
    val machine = ConnectionStateMachine { disconnects++ }
    val seen = ArrayList<Pair<String, ConnectionState>>()
    // Calling a block before any handler is registered must not throw and must leave the state at
    // Disconnected.
    machine.connectingBlock()
    assertEquals(ConnectionState.Disconnected, machine.state)
    // Each handler reads machine.state when it runs, so the recorded pairs show the state is set
    // before the handler is called.
    machine.onConnecting { seen += "connecting" to machine.state }
    machine.onError { seen += it.message!! to machine.state }
    machine.onDisconnected { seen += "disconnected" to machine.state }
    machine.connectingBlock()
    machine.errorBlock(Exception("refused"))
    // disconnect() must call the constructor's lambda exactly once, and disconnectedBlock must not
    // call it again.
    machine.disconnect()
    machine.disconnectedBlock()
    assertEquals(listOf("connecting" to ConnectionState.Connecting, "refused" to ConnectionState.Failed,
      "disconnected" to ConnectionState.Disconnected), seen)
    assertEquals(1, disconnects)
  }

  @Test
  fun screenEventsPassTheirTagsToReactNativesEvent() {
    // Each event built from view tag 7 and surface id 1 must expose both values.
    for (event in listOf(DidAppearEvent(7, 1), WillAppearEvent(7, 1), DidDisappearEvent(7, 1), WillDisappearEvent(7, 1))) {
      assertEquals(7 to 1, event.viewTag to event.surfaceId)
    }
  }

  @Test
  fun layoutAnimationControllerLogsAndNeverAnimates() {
    ShadowLog.clear()
    val controller = LayoutAnimationController()
    val view = View(RuntimeEnvironment.getApplication())
    // These five calls must together leave five error-level entries under the class's tag, and the
    // view must never be reported as animating.
    controller.configure(null, null)
    controller.animateViewWithListener(view) {}
    controller.animateLayoutUpdate(view, 0, 0, 10, 10)
    assertFalse(controller.isAnimating(view))
    controller.reset()
    val logs = ShadowLog.getLogsForTag("LayoutAnimationController")
    assertEquals(5, logs.size)
    assertTrue(logs.all { it.type == Log.ERROR })
  }

  @Repeatable
  annotation class Tag(val value: String)

  @Test
  fun specialAnnotationsAndTheContainerMetaAnnotation() {
    /**
     * The ids come back as internal names with slashes, in this order.
     */
    assertEquals(listOf("kotlin/Metadata", "org/jetbrains/annotations/NotNull", "org/jetbrains/annotations/Nullable",
      "java/lang/annotation/Target", "java/lang/annotation/Retention", "java/lang/annotation/Documented"), SpecialJvmAnnotations.specialAnnotationIds().map { it.asString() })
    assertEquals("java/lang/annotation/Repeatable", SpecialJvmAnnotations.repeatableAnnotation().asString())
    // kotlin-reflect's reading of a compiled class's annotations.
    fun binary(klass: Class<*>) = ReflectKotlinClass::class.java.getField("Factory").get(null)
      .let { it.javaClass.getMethod("create", Class::class.java).invoke(it, klass) as KotlinJvmBinaryClass }
    /**
     * The generated Tag$Container carries the container meta-annotation, and Tag itself does not.
     */
    assertTrue(SpecialJvmAnnotations.isAnnotatedWithContainerMetaAnnotation(binary(Class.forName(Tag::class.java.name + "\$Container"))))
    assertFalse(SpecialJvmAnnotations.isAnnotatedWithContainerMetaAnnotation(binary(Tag::class.java)))
  }
}
