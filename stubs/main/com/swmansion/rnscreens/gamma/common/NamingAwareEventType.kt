// Stand-in for react-native-screens' NamingAwareEventType: an event's name as dispatched and the prop
// name JS registers it under.
package com.swmansion.rnscreens.gamma.common

interface NamingAwareEventType {
  fun getEventName(): String
  fun getEventRegistrationName(): String
}
