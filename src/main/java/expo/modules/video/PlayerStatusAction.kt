package expo.modules.video

import ocr.OcrResult

class PlayerStatusAction : (Array<Any>) -> Any? {
  override operator fun invoke(it: Array<Any>) = getPlayerStatus(it)

  fun getPlayerStatus(it: Array<Any>): Any? {
    // Arguments are ignored; the status comes from OcrResult.player(), not it[0].
    val player = OcrResult.player()
    return player.status
  }
}
