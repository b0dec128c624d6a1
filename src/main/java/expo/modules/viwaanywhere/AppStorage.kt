package expo.modules.viwaanywhere

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import app.dictionary.AnywhereConfig
import app.dictionary.AnywhereSession
import org.json.JSONArray
import org.json.JSONObject

/**
 * Storage for the native service.
 *
 * Configuration, telemetry events and the saved-word ledger live in plain
 * prefs ("viwa_anywhere"); the session lives in encrypted prefs
 * ("viwa_anywhere_secure").
 */
internal object AppStorage {
  data class SavedWord(val cardId: String, val savedAt: Long)

  // Plain prefs — non-secret: configuration and the saved-word ledger.
  private fun getPrefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences("viwa_anywhere", Context.MODE_PRIVATE)

  // Encrypted prefs, created once and cached; stays null while they cannot be created.
  @Volatile
  private var cachedPrefs: SharedPreferences? = null

  /**
   * AES256_SIV encrypts key names deterministically so entries can still be looked up by name.
   */
  private fun createSecurePrefs(context: Context): SharedPreferences {
    val masterKey =
      MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    return EncryptedSharedPreferences.create(
      context,
      "viwa_anywhere_secure",
      masterKey,
      EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
      EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
  }

  /**
   * Double-checked locking: the volatile read skips the lock once a store is cached, and the
   * second check under the lock stops two threads from creating it.
   */
  private fun getSecurePrefs(context: Context): SharedPreferences? {
    cachedPrefs?.let { return it }
    val appContext = context.applicationContext
    synchronized(this) {
      cachedPrefs?.let { return it }
      var created = runCatching { createSecurePrefs(appContext) }
      // An unreadable store is deleted and created afresh once.
      created.exceptionOrNull()?.let { error ->
        created = runCatching {
          Log.w("ViwaAnywhere", "encrypted prefs unreadable; recreating", error)
          // Deleting the file drops the stored token, so a recovered store starts signed out.
          appContext.deleteSharedPreferences("viwa_anywhere_secure")
          createSecurePrefs(appContext)
        }
      }
      created.exceptionOrNull()?.let { error ->
        Log.w("ViwaAnywhere", "encrypted prefs unavailable", error)
      }
      // Only a store that opened is cached; after a failure the next call tries again, including
      // the delete-and-recreate step.
      return created.getOrNull()?.also { cachedPrefs = it }
    }
  }

  // ─── Static configuration ────────────────────────────────────────────────

  /** Stored API target, or null when the API URL is unset or blank. */
  fun getApiConfig(context: Context): AnywhereConfig? {
    val prefs = getPrefs(context)
    val apiUrl =
      prefs.getString("apiUrl", null)
        ?.takeIf { it.isNotBlank() }
        ?: return null

    return AnywhereConfig(
      apiUrl = apiUrl,
      channel = prefs.getString("channel", null).orEmpty(),
      tunnelUrl = prefs.getString("tunnelUrl", null).orEmpty(),
      preferTunnel = prefs.getBoolean("preferTunnel", false),
      preferredAt = prefs.getLong("preferredAt", 0),
    )
  }

  /** Persisted auth token, user id and premium flag; null when the token is missing or blank. */
  fun getSession(context: Context): AnywhereSession? {
    // An unavailable encrypted store reads as signed out.
    val prefs = getSecurePrefs(context) ?: return null

    val token =
      prefs.getString("token", null)
        ?.takeIf { it.isNotBlank() }
        ?: return null

    return AnywhereSession(
      token = token,
      userId = prefs.getString("userId", null).orEmpty(),
      premium = prefs.getBoolean("isPremium", false),
    )
  }

  /**
   * All trailing slashes are stripped from the URL, so "a//" is stored as "a". Tunnel fields keep
   * their values.
   */
  fun saveApiConfig(context: Context, config: AnywhereConfig) {
    getPrefs(context)
      .edit()
      .putString("apiUrl", config.apiUrl.trimEnd('/'))
      .putString("channel", config.channel)
      .apply()
  }

  /** Stores the tunnel URL and preference, stamped with the current time. */
  fun saveTunnelUrl(context: Context, tunnelUrl: String, preferTunnel: Boolean) {
    // preferredAt is restamped on every call, even when the URL and preference are unchanged.
    getPrefs(context)
      .edit()
      .putString("tunnelUrl", tunnelUrl.trim().trimEnd('/'))
      .putBoolean("preferTunnel", preferTunnel)
      .putLong("preferredAt", System.currentTimeMillis())
      .apply()
  }

  /**
   * Persists the token and signed-in identity, or clears them when [session]
   * is null. Does nothing when the encrypted store is unavailable.
   */
  fun saveSession(context: Context, session: AnywhereSession?) {
    val prefs = getSecurePrefs(context) ?: return

    prefs
      .edit()
      .apply {
        if (session == null) {
          remove("token")
          remove("userId")
          remove("isPremium")
        } else {
          putString("token", session.token)
          putString("userId", session.userId)
          putBoolean("isPremium", session.premium)
        }
      }
      .apply()
  }

  // ─── Telemetry ────────────────────────────────────────────────

  /** Queues an event with its non-null properties. */
  @Synchronized
  fun appendEvent(context: Context, name: String, properties: Map<String, Any?>) {
    val prefs = getPrefs(context)
    // Unparseable stored events count as an empty queue and are overwritten by the next append.
    val events =
      runCatching { JSONArray(prefs.getString("events", "[]")) }
        .getOrDefault(JSONArray())

    // At the cap of 200 queued events, new events are dropped.
    if (events.length() >= 200) return

    val props = JSONObject()
    for ((key, value) in properties) {
      if (value != null) props.put(key, value)
    }

    events.put(JSONObject().put("name", name).put("properties", props)
      .put("at", System.currentTimeMillis()))
    prefs.edit().putString("events", events.toString()).apply()
  }

  /** Returns the queued events as a JSON array string and clears the queue. */
  @Synchronized
  fun drainEvents(context: Context): String {
    val prefs = getPrefs(context)
    // Read and remove share the object lock with appendEvent, so no event lands between them. The
    // string is returned unchecked and may not parse.
    val events = prefs.getString("events", "[]") ?: "[]"

    prefs.edit().remove("events").apply()
    return events
  }

  // ─── Saved-word ledger ────────────────────────────────────────────────
  //
  // Card ids keyed by lookup key, each stamped with the time it was saved.
  // Every change also sets "boxChanged", which consumeBoxChanged reports once.

  @Synchronized
  fun saveWord(context: Context, key: String, cardId: String) {
    // A repeat save under the same key replaces the entry and restarts its seven days.
    val words = loadSavedWords(context)

    words.put(
      key,
      JSONObject().put("cardId", cardId)
        .put("savedAt", System.currentTimeMillis()),
    )

    getPrefs(context)
      .edit()
      .putString("savedWords", words.toString())
      .putBoolean("boxChanged", true)
      .apply()
  }

  @Synchronized
  fun removeSavedWord(context: Context, key: String) {
    val words = loadSavedWords(context)
    // The change flag is set even when the key was not stored.
    words.remove(key)

    getPrefs(context)
      .edit()
      .putString("savedWords", words.toString())
      .putBoolean("boxChanged", true)
      .apply()
  }

  fun getSavedWord(context: Context, key: String): SavedWord? {
    val entry = loadSavedWords(context).optJSONObject(key) ?: return null
    // A missing savedAt reads as 0 and so always counts as expired. 604,800,000 ms is 7 × 24 ×
    // 3,600 × 1,000. Expired entries are not deleted.
    val savedAt = entry.optLong("savedAt")

    // Entries older than seven days are ignored.
    if (System.currentTimeMillis() - savedAt > 604_800_000L) return null

    return SavedWord(entry.optString("cardId"), savedAt)
  }

  /** Returns the pending save, if any, and removes it from storage. */
  fun getPendingSave(context: Context): String? {
    val prefs = getPrefs(context)
    val raw = prefs.getString("pendingSave", null)
    prefs.edit().remove("pendingSave").apply()
    return raw
  }

  fun setPendingSave(context: Context, pending: JSONObject?) {
    val edit = getPrefs(context).edit()

    if (pending == null) {
      edit.remove("pendingSave")
    } else {
      edit.putString("pendingSave", pending.toString())
    }

    edit.apply()
  }

  @Synchronized
  fun consumeBoxChanged(context: Context): Boolean {
    val prefs = getPrefs(context)
    val changed = prefs.getBoolean("boxChanged", false)

    // Cleared on read so each change is reported once.
    if (changed) {
      prefs.edit().remove("boxChanged").apply()
    }
    return changed
  }

  private const val BUBBLE_FREE_CAP = 5
  private const val BUBBLE_FREE_KEY = "bubbleFreeUsed"
  private const val BUBBLE_FREE_DAY = "bubbleFreeDay"

  /**
   * Spends one of today's free bubble lookups.
   *
   * Returns what is left after the spend, -1 when none are left, or null for
   * premium sessions, which are not counted.
   */
  @Synchronized
  fun takeBubbleFreeUse(context: Context): Int? {
    // Only free use counts. Signed-out is free; premium is never asked.
    if (getSession(context)?.premium == true) return null

    val prefs = getPrefs(context)

    // The day comes from the device's default time zone, so the count restarts at local midnight.
    val today = android.text.format.DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()).toString()

    // A date change resets the count, so there is no reset job.
    val day = prefs.getString(BUBBLE_FREE_DAY, null)
    val used = if (day == today) prefs.getInt(BUBBLE_FREE_KEY, 0) else 0

    // Refused lookup is not metered.
    if (used >= BUBBLE_FREE_CAP) return -1

    prefs.edit()
      .putString(BUBBLE_FREE_DAY, today)
      .putInt(BUBBLE_FREE_KEY, used + 1)
      .apply()

    // With a cap of 5, the first call of the day returns 4, the fifth returns 0 and the sixth
    // returns -1.
    return BUBBLE_FREE_CAP - used - 1
  }

  private fun loadSavedWords(context: Context): JSONObject {
    return runCatching {
      // An unparseable ledger reads as empty, and the next save or removal overwrites it.
      JSONObject(getPrefs(context).getString("savedWords", "{}") ?: "{}")
    }.getOrDefault(JSONObject())
  }

  /** Clears only the saved-word ledger. */
  @Synchronized
  fun clearSavedWords(context: Context) {
    // Unlike saveWord and removeSavedWord, this does not set "boxChanged".
    val prefs = getPrefs(context)
    prefs.edit()
      .remove("savedWords")
      .apply()
  }
}
