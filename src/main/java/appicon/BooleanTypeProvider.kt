package appicon

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns Boolean's KType; used as the provider for LazyType in AppIconModule.
 */
object BooleanTypeProvider : Function0<KType> {
  override fun invoke(): KType = typeOf<Boolean>()
}
