package expo.modules.video

import ocr.OcrResult

class RunSecondAction : () -> Unit {
  override operator fun invoke() = runSecond()

  /**
   * Returns nothing; any exception from OcrResult.runSecond() reaches the caller.
   */
  fun runSecond() {
    OcrResult.runSecond()
  }
}
