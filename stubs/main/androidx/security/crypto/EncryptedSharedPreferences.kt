// Stand-in for androidx.security:security-crypto (served only as an AAR): SharedPreferences whose
// names and values are encrypted with AES-256-GCM (javax.crypto) in a plain prefs file. Names get a
// synthetic IV (an HMAC of the name), so the same name always encrypts the same way and can be
// looked up; values get a random IV and are bound to their name.
package androidx.security.crypto

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray

class EncryptedSharedPreferences private constructor(
  private val store: SharedPreferences,
  masterKey: MasterKey,
) : SharedPreferences {
  enum class PrefKeyEncryptionScheme { AES256_SIV }
  enum class PrefValueEncryptionScheme { AES256_GCM }

  private val nameKey = masterKey.subKey("name")
  private val ivKey = masterKey.subKey("iv")
  private val valueKey = masterKey.subKey("value")
  private val listeners = LinkedHashSet<SharedPreferences.OnSharedPreferenceChangeListener>()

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
      is Int -> "i:$value"
      is Long -> "l:$value"
      is Float -> "f:$value"
      is Set<*> -> "S:" + JSONArray(value.toList())
      else -> throw IllegalArgumentException("unsupported value $value")
    }
    return seal(valueKey, ByteArray(12).also { SecureRandom().nextBytes(it) }, text.toByteArray(), name.toByteArray())
  }

  private fun decryptValue(name: String, sealed: String): Any {
    val text = String(open(valueKey, sealed, name.toByteArray()))
    val body = text.substring(2)
    return when (text[0]) {
      's' -> body
      'b' -> body.toBoolean()
      'i' -> body.toInt()
      'l' -> body.toLong()
      'f' -> body.toFloat()
      else -> JSONArray(body).let { array -> (0 until array.length()).map { array.getString(it) }.toSet() }
    }
  }

  private fun read(name: String): Any? = store.getString(encryptName(name), null)?.let { decryptValue(name, it) }

  override fun getAll(): Map<String, *> =
    store.all.entries.associate { (k, v) -> decryptName(k).let { it to decryptValue(it, v as String) } }

  override fun getString(key: String, defValue: String?): String? = read(key) as? String ?: defValue

  @Suppress("UNCHECKED_CAST")
  override fun getStringSet(key: String, defValues: Set<String>?): Set<String>? = read(key) as? Set<String> ?: defValues

  override fun getInt(key: String, defValue: Int): Int = read(key) as? Int ?: defValue

  override fun getLong(key: String, defValue: Long): Long = read(key) as? Long ?: defValue

  override fun getFloat(key: String, defValue: Float): Float = read(key) as? Float ?: defValue

  override fun getBoolean(key: String, defValue: Boolean): Boolean = read(key) as? Boolean ?: defValue

  override fun contains(key: String): Boolean = store.contains(encryptName(key))

  override fun edit(): SharedPreferences.Editor = Editor()

  override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
    listeners += listener
  }

  override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
    listeners -= listener
  }

  private inner class Editor : SharedPreferences.Editor {
    private val inner = store.edit()
    private val changed = ArrayList<String>()

    private fun put(key: String, value: Any?) = apply {
      changed += key
      if (value == null) inner.remove(encryptName(key)) else inner.putString(encryptName(key), encryptValue(key, value))
    }

    override fun putString(key: String, value: String?) = put(key, value)
    override fun putStringSet(key: String, values: Set<String>?) = put(key, values)
    override fun putInt(key: String, value: Int) = put(key, value)
    override fun putLong(key: String, value: Long) = put(key, value)
    override fun putFloat(key: String, value: Float) = put(key, value)
    override fun putBoolean(key: String, value: Boolean) = put(key, value)
    override fun remove(key: String) = put(key, null)

    override fun clear() = apply {
      changed += getAll().keys
      inner.clear()
    }

    override fun commit(): Boolean = inner.commit().also { notifyListeners() }

    override fun apply() {
      inner.apply()
      notifyListeners()
    }

    private fun notifyListeners() {
      changed.forEach { key -> listeners.forEach { it.onSharedPreferenceChanged(this@EncryptedSharedPreferences, key) } }
    }
  }
}
