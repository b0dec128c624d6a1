// Stand-in for Expo's host (expo-modules-core): the queue an AsyncFunction runs on.
package expo.modules.kotlin.functions

enum class Queues { MAIN, DEFAULT }
