// Stand-in for androidx.security:security-crypto (served only as an AAR): SharedPreferences whose
// names and values are encrypted with AES-256-GCM (javax.crypto) in a plain prefs file. Names get a
// synthetic IV (an HMAC of the name), so the same name always encrypts the same way and can be
// looked up; values get a random IV and are bound to their name. Only what the app calls works:
// strings and booleans, read, put and removed one name at a time; the rest of the interface refuses.
package androidx.security.crypto

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class EncryptedSharedPreferences private constructor(
  private val store: SharedPreferences,
  masterKey: MasterKey,
) : SharedPreferences {
  enum class PrefKeyEncryptionScheme { AES256_SIV }
  enum class PrefValueEncryptionScheme { AES256_GCM }

  private val nameKey = masterKey.subKey("name")
  private val ivKey = masterKey.subKey("iv")
  private val valueKey = masterKey.subKey("value")

  companion object {
    @JvmStatic
    fun create(
      context: Context,
      fileName: String,
      masterKey: MasterKey,
      keyScheme: PrefKeyEncryptionScheme,
      valueScheme: PrefValueEncryptionScheme,
    ): SharedPreferences {
      val prefs = EncryptedSharedPreferences(context.getSharedPreferences(fileName, Context.MODE_PRIVATE), masterKey)
      // A store written under another key can't be read: fail as the library does.
      prefs.store.all.keys.firstOrNull()?.let { prefs.decryptName(it) }
      return prefs
    }
  }

  private fun seal(key: SecretKeySpec, iv: ByteArray, plain: ByteArray, aad: ByteArray?): String {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
    aad?.let { cipher.updateAAD(it) }
    return Base64.encodeToString(iv + cipher.doFinal(plain), Base64.NO_WRAP)
  }

  private fun open(key: SecretKeySpec, sealed: String, aad: ByteArray?): ByteArray {
    val bytes = Base64.decode(sealed, Base64.NO_WRAP)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, 12))
    aad?.let { cipher.updateAAD(it) }
    return cipher.doFinal(bytes, 12, bytes.size - 12)
  }

  private fun encryptName(name: String): String {
    val iv = Mac.getInstance("HmacSHA256").run { init(ivKey); doFinal(name.toByteArray()) }.copyOf(12)
    return seal(nameKey, iv, name.toByteArray(), null)
  }

  private fun decryptName(sealed: String): String = String(open(nameKey, sealed, null))

  // A value is stored as its type letter, a colon and its text.
  private fun encryptValue(name: String, value: Any): String {
    val text = when (value) {
      is String -> "s:$value"
      is Boolean -> "b:$value"
      else -> throw IllegalArgumentException("unsupported value $value")
    }
    return seal(valueKey, ByteArray(12).also { SecureRandom().nextBytes(it) }, text.toByteArray(), name.toByteArray())
  }

  private fun decryptValue(name: String, sealed: String): Any {
    val text = String(open(valueKey, sealed, name.toByteArray()))
    val body = text.substring(2)
    return if (text[0] == 'b') body.toBoolean() else body
  }

  private fun read(name: String): Any? = store.getString(encryptName(name), null)?.let { decryptValue(name, it) }

  override fun getString(key: String, defValue: String?): String? = read(key) as? String ?: defValue

  override fun getBoolean(key: String, defValue: Boolean): Boolean = read(key) as? Boolean ?: defValue

  override fun edit(): SharedPreferences.Editor = Editor()

  private fun unused(): Nothing = throw UnsupportedOperationException("not used by the app")

  override fun getAll(): Map<String, *> = unused()
  override fun getStringSet(key: String, defValues: Set<String>?): Set<String>? = unused()
  override fun getInt(key: String, defValue: Int): Int = unused()
  override fun getLong(key: String, defValue: Long): Long = unused()
  override fun getFloat(key: String, defValue: Float): Float = unused()
  override fun contains(key: String): Boolean = unused()
  override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) = unused()
  override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) = unused()

  private inner class Editor : SharedPreferences.Editor {
    private val inner = store.edit()

    private fun put(key: String, value: Any?) = apply {
      if (value == null) inner.remove(encryptName(key)) else inner.putString(encryptName(key), encryptValue(key, value))
    }

    override fun putString(key: String, value: String?) = put(key, value)
    override fun putBoolean(key: String, value: Boolean) = put(key, value)
    override fun remove(key: String) = put(key, null)
    override fun apply() = inner.apply()

    override fun putStringSet(key: String, values: Set<String>?) = unused()
    override fun putInt(key: String, value: Int) = unused()
    override fun putLong(key: String, value: Long) = unused()
    override fun putFloat(key: String, value: Float) = unused()
    override fun clear() = unused()
    override fun commit(): Boolean = unused()
  }
}
