// Stand-in for React Native's Callback (RN's classes need its native library): a JS function that
// native code calls back once.
package com.facebook.react.bridge

fun interface Callback {
  fun invoke(vararg args: Any?)
}
