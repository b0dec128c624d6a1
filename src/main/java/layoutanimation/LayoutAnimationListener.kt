package layoutanimation

/** Told when a view's layout animation ends. */
fun interface LayoutAnimationListener {
  fun onAnimationEnd()
}
