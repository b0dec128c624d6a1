package appicon

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns String's KType; used as the provider for LazyType in AppIconModule.
 */
object StringTypeProvider : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
