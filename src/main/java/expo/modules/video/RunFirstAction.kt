package expo.modules.video

import ocr.OcrResult

class RunFirstAction : () -> Unit {
  override operator fun invoke() = runFirst()

  /**
   * Returns nothing; any exception from OcrResult.runFirst() reaches the caller.
   */
  fun runFirst() {
    OcrResult.runFirst()
  }
}
