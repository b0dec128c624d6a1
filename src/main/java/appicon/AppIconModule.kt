package appicon

import functions.SyncFunction
import modules.BaseModule
import modules.ModuleDefinition
import modules.ModuleDefinitionBuilder
import tracing.Tracer
import types.ArgumentDescriptor
import types.ArgumentTypeCache
import types.LazyType
import types.ReturnType
import types.ReturnTypeCache

class AppIconModule : BaseModule() {
  override fun definition(): ModuleDefinition {
    // The section opened here is closed in finally, even when building throws.
    val sectionName = "${javaClass}.ModuleDefinition"
    Tracer.beginSection("[ExpoModulesCore] $sectionName")
    try {
      val builder = ModuleDefinitionBuilder(this)
      builder.name("ViwaAppIcon")
      val converters = builder.converters()

      // Cached argument types are reused; a miss builds a new descriptor without caching it
      val jsonType = ArgumentTypeCache.types()[Pair(String::class, false)]
        ?: ArgumentDescriptor(LazyType(String::class, false, StringTypeProvider), converters)
      val forceType = ArgumentTypeCache.types()[Pair(Boolean::class, false)]
        ?: ArgumentDescriptor(LazyType(Boolean::class, false, BooleanTypeProvider), converters)
      // Order must match the destructuring below: first is the JSON string, second the force flag.
      val setScheduleArgs = arrayOf(jsonType, forceType)

      // Unlike argument descriptors, return types are cached on a miss.
      var stringReturnType = ReturnTypeCache.types()[String::class]
      if (stringReturnType == null) {
        stringReturnType = ReturnType(String::class)
        ReturnTypeCache.types()[String::class] = stringReturnType
      }
      val setSchedule = SyncFunction("setSchedule", setScheduleArgs, stringReturnType) body@{ (first, second) ->
        val force = second as Boolean
        val json = first as String
        // Without a React context nothing is saved and null is returned.
        val context = appContext().reactContext()?.applicationContext
          ?: return@body null
        AppIconManager.saveSchedule(context, json)
        // Returns the icon name current for now, or null if the stored schedule is unreadable.
        AppIconManager.refreshSchedule(context, force)
      }
      builder.syncFunctions()["setSchedule"] = setSchedule

      val noArgs = emptyArray<ArgumentDescriptor>()
      var anyReturnType = ReturnTypeCache.types()[Any::class]
      if (anyReturnType == null) {
        anyReturnType = ReturnType(Any::class)
        ReturnTypeCache.types()[Any::class] = anyReturnType
      }
      // Reports "default" when no React context is available.
      val currentIcon = SyncFunction("currentIcon", noArgs, anyReturnType) {
        appContext().reactContext()?.applicationContext?.let { context ->
          AppIconManager.getCurrentIcon(context)
        } ?: "default"
      }
      builder.syncFunctions()["currentIcon"] = currentIcon

      return builder.build()
    } finally {
      Tracer.endSection()
    }
  }
}
