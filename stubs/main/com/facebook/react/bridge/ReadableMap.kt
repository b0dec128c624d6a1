// Stand-in for React Native's ReadableMap, WritableMap and Arguments (RN's classes need its native
// library): the empty map of JS values, the only one the app makes.
package com.facebook.react.bridge

interface ReadableMap

interface WritableMap : ReadableMap

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = object : WritableMap {}
}
