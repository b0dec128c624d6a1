// Stand-in for React Native's ReadableMap, WritableMap and Arguments (RN's classes need its native
// library): a map of JS values, backed by a HashMap.
package com.facebook.react.bridge

interface ReadableMap {
  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = object : WritableMap {
    private val values = HashMap<String, Any?>()

    override fun toHashMap() = HashMap(values)
  }
}
