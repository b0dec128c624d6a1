package app.dictionary

import app.viwa.R

/** The mascot's Rive file (res/raw). */
object RiveAssets {
  val viw = R.raw.viw
}
