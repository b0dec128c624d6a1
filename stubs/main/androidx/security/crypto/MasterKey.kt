// Stand-in for androidx.security:security-crypto (served only as an AAR). The Android Keystore
// isn't there under Robolectric, so the AES-256 master key is kept in a file of the app's
// no-backup folder, made on first use.
package androidx.security.crypto

import android.content.Context
import java.io.File
import java.security.SecureRandom
import javax.crypto.spec.SecretKeySpec

class MasterKey internal constructor(internal val keyBytes: ByteArray) {
  enum class KeyScheme { AES256_GCM }

  class Builder(context: Context) {
    private val file = File(context.applicationContext.noBackupFilesDir, "master_key")

    fun setKeyScheme(scheme: KeyScheme): Builder = this

    fun build(): MasterKey = synchronized(MasterKey::class.java) {
      if (!file.exists() || file.length() != 32L) {
        file.parentFile?.mkdirs()
        file.writeBytes(ByteArray(32).also { SecureRandom().nextBytes(it) })
      }
      MasterKey(file.readBytes())
    }
  }

  internal fun subKey(label: String): SecretKeySpec =
    SecretKeySpec(javax.crypto.Mac.getInstance("HmacSHA256").run {
      init(SecretKeySpec(keyBytes, "HmacSHA256"))
      doFinal(label.toByteArray())
    }, "AES")
}
