package expo.modules.video

import ocr.OcrResult

class ResetPlayerAction : (Array<Any>) -> Unit {
  override operator fun invoke(it: Array<Any>) = resetPlayer(it)

  /**
   * The argument array is never read; OcrResult.player() supplies the player.
   */
  fun resetPlayer(it: Array<Any>) {
    val player = OcrResult.player()
    player.reset()
  }
}
