// Stand-in for the Rive runtime's core types (app.rive:rive-android): see RiveAnimationView.
package app.rive.runtime.kotlin.core

import android.content.Context

object Rive {
  /**
   * Does nothing in this stub; the Rive runtime loads its native library here.
   */
  fun init(context: Context) = Unit
}

enum class Fit { CONTAIN }

enum class Alignment { CENTER }

enum class Loop { AUTO }

class StateMachineInstance {
  val viewModelInstance: ViewModelInstance? = null
}

class ViewModelInstance {
  class Property<T> {
    fun setValue(value: T) = Unit
  }

  class Trigger {
    fun trigger() = Unit
  }

  fun getEnumProperty(name: String) = Property<String>()
  fun getBooleanProperty(name: String) = Property<Boolean>()
  fun getNumberProperty(name: String) = Property<Float>()
  fun getTriggerProperty(name: String) = Trigger()
}
