package ocr

/**
 * The video module's shared state that its actions reach without arguments: one player slot with a
 * status, and the app coming to the foreground (runFirst) or going to the background (runSecond).
 */
object OcrResult {
  class Player {
    var status = "idle"
      internal set

    fun reset() { status = "idle" }
  }

  private val player = Player()

  fun player() = player

  fun runFirst() { player.status = "foreground" }

  fun runSecond() { player.status = "background" }
}
