package app.caption

import app.viwa.R

/** The bubble notification's icons (res/drawable): plain placeholders. */
object DrawableRes {
  val notificationIcon = R.drawable.bubble_notification_icon
  val largeIcon = R.drawable.bubble_large_icon
}
