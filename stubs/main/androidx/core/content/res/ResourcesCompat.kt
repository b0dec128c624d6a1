// Stand-in for androidx.core (AAR only): ResourcesCompat.getFont, handed on to the platform's.
package androidx.core.content.res

import android.content.Context
import android.graphics.Typeface

object ResourcesCompat {
  @JvmStatic
  fun getFont(context: Context, id: Int): Typeface? = context.resources.getFont(id)
}
