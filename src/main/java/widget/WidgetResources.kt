/*
 * Gathers the widget's Android resource IDs into four objects (view IDs, layouts, fonts and
 * drawables), so other widget code refers to them by short property names. Each property only
 * reads an entry of the generated R class, so renaming a resource in XML breaks compilation at the
 * matching line here.
 */
package widget

import app.viwa.R

// The widget's resources, as WidgetAlarmModule names them.
object WidgetIds {
  val root = R.id.widget_root
  /**
   * Nine pose view IDs, from happy through off, each a separate view in the layouts.
   */
  val poseHappy = R.id.widget_pose_happy
  val poseLonging = R.id.widget_pose_longing
  val poseWorried = R.id.widget_pose_worried
  val poseSad = R.id.widget_pose_sad
  val poseSulk = R.id.widget_pose_sulk
  val poseAngry = R.id.widget_pose_angry
  val poseIdle = R.id.widget_pose_idle
  val poseWink = R.id.widget_pose_wink
  val poseOff = R.id.widget_pose_off
  val brand = R.id.widget_brand
  val message = R.id.widget_message
  val button = R.id.widget_button
  val buttonLabel = R.id.widget_button_label
  /**
   * Streak pill, its text and the fire icon; WidgetColors holds the pill and fire drawables that
   * go with them.
   */
  val streakPill = R.id.widget_streak_pill
  val streakText = R.id.widget_streak_text
  val fireIcon = R.id.widget_fire_icon
  val compactLabel = R.id.widget_compact_label
}

/**
 * Three layout resources: stacked, row and compact.
 */
object WidgetLayouts {
  val stack = R.layout.widget_stack
  val row = R.layout.widget_row
  val compact = R.layout.widget_compact
}

object WidgetFonts {
  val serif = R.font.serif
  val sans = R.font.sans
}

/**
 * Every entry here is a drawable resource, not a color value: card backgrounds, streak pill
 * backgrounds and fire icons in several states.
 */
object WidgetColors {
  val cardWarm = R.drawable.widget_card_warm
  val cardBroken = R.drawable.widget_card_broken
  val cardFrozen = R.drawable.widget_card_frozen
  val cardBlue = R.drawable.widget_card_blue
  val pillLit = R.drawable.widget_pill_lit
  val pillFrozen = R.drawable.widget_pill_frozen
  val pillOff = R.drawable.widget_pill_off
  val fireBright = R.drawable.widget_fire_bright
  val fireLit = R.drawable.widget_fire_lit
  val fireFrozen = R.drawable.widget_fire_frozen
  val fireOff = R.drawable.widget_fire_off
}
