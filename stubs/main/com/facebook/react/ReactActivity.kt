// Stand-in for React Native's ReactActivity, the app's main activity where JS runs (the React Native
// app isn't here): an empty screen that the launcher aliases open.
package com.facebook.react

import android.app.Activity

open class ReactActivity : Activity()
