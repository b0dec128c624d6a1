/*
 * Decides whether the API URL or the tunnel URL is tried first, and refreshes that choice with a
 * background latency probe. orderedEndpoints returns just the API URL when no tunnel is
 * configured. Otherwise it seeds baseFirst once from the config. It starts a probe when the
 * network key changes or the last probe is over ten minutes old, and returns the current order
 * without waiting. The probe writes baseFirst, lastNetwork and lastProbeTime from an IO coroutine,
 * and updateBaseFirst lets callers set the order directly from a chosen base URL.
 */
package app.dictionary

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

object ServerProbe {
    @Volatile private var initialized = false
    @Volatile private var baseFirst = false

    @Volatile private var lastNetwork: String? = null
    @Volatile private var lastProbeTime = 0L
    /**
     * Keeps probes from overlapping: a call made while one runs is ignored.
     */
    private val probing = AtomicBoolean(false)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private const val majorDelayMs = 1500L
    /**
     * The tunnel must be at least this many times faster than a slow API to go first.
     */
    private const val marginRatio = 2
    private const val cacheTtlMs = 10 * 60 * 1000L

    fun orderedEndpoints(context: Context, config: AnywhereConfig): List<String> {
        val tunnel = config.tunnelUrl
        if (tunnel.isEmpty()) return listOf(config.apiUrl)
        // Seeding runs on the first call only, and a tunnel preference counts only if it was set
        // within the last ten minutes.
        if (!initialized) {
            initialized = true
            baseFirst = config.preferTunnel
                && System.currentTimeMillis() - config.preferredAt < 10 * 60 * 1000L
        }
        val key = currentNetworkKey(context)
        val now = System.currentTimeMillis()
        // The returned order is the one decided so far; a probe started here affects only later
        // calls.
        if (key != lastNetwork || now - lastProbeTime > cacheTtlMs) startProbe(config, key)
        return if (baseFirst) listOf(tunnel, config.apiUrl) else listOf(config.apiUrl, tunnel)
    }

    fun updateBaseFirst(config: AnywhereConfig, base: String) {
        baseFirst = config.tunnelUrl.isNotEmpty() && base == config.tunnelUrl
    }

    private fun currentNetworkKey(context: Context): String {
        return try {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            val active = cm?.activeNetwork
            // The key combines the active network and its VPN flag, so a change in either triggers
            // a new probe; any exception collapses it to unknown.
            val vpn = active != null && cm?.getNetworkCapabilities(active)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            "$active|$vpn"
        } catch (_: Exception) {
            "unknown"
        }
    }

    private fun startProbe(config: AnywhereConfig, key: String) {
        if (!probing.compareAndSet(false, true)) return
        scope.launch {
            try {
                val apiDeferred = async { measureLatency(config.apiUrl) }
                // A timeout or a -1 failure within majorDelayMs counts as not fast.
                val primaryFast = withTimeoutOrNull(majorDelayMs) { apiDeferred.await() }
                    .let { it != null && it in 0..majorDelayMs }
                // The tunnel goes first only when the API fails or is much slower than the tunnel.
                baseFirst = if (primaryFast) {
                    false
                } else {
                    val baseMs = measureLatency(config.tunnelUrl)
                    // Awaits the same ping started above, so no second API request is made.
                    val apiMs = apiDeferred.await()
                    // API failed (-1) with tunnel 300 ms gives true; API 4000 ms with tunnel 1800
                    // ms gives true (3600 ≤ 4000); API 2500 ms with tunnel 1400 ms gives false
                    // (2800 > 2500).
                    baseMs >= 0 && (apiMs < 0 || (apiMs > majorDelayMs && baseMs * marginRatio <= apiMs))
                }
                lastProbeTime = System.currentTimeMillis()
                lastNetwork = key
            } finally {
                probing.set(false)
            }
        }
    }

    private fun measureLatency(baseUrl: String): Long {
        val start = System.currentTimeMillis()
        return try {
            val conn = (URL("$baseUrl/api/v1/ping").openConnection() as HttpURLConnection).apply {
                connectTimeout = 4000
                readTimeout = 4000
                useCaches = false
            }
            try {
                // Any status below 500, including client errors, counts as reachable; server
                // errors and exceptions give -1.
                if (conn.responseCode < 500) System.currentTimeMillis() - start else -1L
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            -1L
        }
    }
}
