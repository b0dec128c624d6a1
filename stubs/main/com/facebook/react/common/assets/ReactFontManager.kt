// Stand-in for React Native's ReactFontManager (RN's classes need its native library): a font family
// by name from the app's assets (fonts/<name>.ttf or .otf), else the platform's family of that name.
package com.facebook.react.common.assets

import android.content.res.AssetManager
import android.graphics.Typeface

class ReactFontManager private constructor() {
  private val cache = HashMap<String, Typeface>()

  fun getTypeface(fontFamilyName: String, style: Int, assetManager: AssetManager): Typeface =
    cache.getOrPut("$fontFamilyName/$style") {
      listOf(".ttf", ".otf").firstNotNullOfOrNull { ext ->
        runCatching { Typeface.create(Typeface.createFromAsset(assetManager, "fonts/$fontFamilyName$ext"), style) }.getOrNull()
      } ?: Typeface.create(fontFamilyName, style)
    }

  companion object {
    private val instance = ReactFontManager()

    @JvmStatic
    fun getInstance() = instance
  }
}
