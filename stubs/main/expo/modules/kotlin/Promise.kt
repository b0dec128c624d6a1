// Stand-in for Expo's host (expo-modules-core): the promise an AsyncFunction settles.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)
}
