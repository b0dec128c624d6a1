// Stand-in for androidx.core (AAR only): PathParser, handed on to the platform's android.util.PathParser.
package androidx.core.graphics

import android.graphics.Path

object PathParser {
  @JvmStatic
  fun createPathFromPathData(pathData: String): Path = android.util.PathParser.createPathFromPathData(pathData)
}
