package app.dictionary

import app.viwa.R

/** Font resources of the sheet's two families (res/font). */
object FontRes {
  val normal = R.font.sans
  val medium = R.font.sans
  val semiBold = R.font.sans_bold
  val bold = R.font.sans_bold
  val normalAlt = R.font.sans
  val mediumAlt = R.font.sans
  val semiBoldAlt = R.font.sans_bold
}
