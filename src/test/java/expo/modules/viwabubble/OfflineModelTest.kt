/*
 * Drives the ViwaBubble offline-model download against a local BackendServer and checks the state
 * map it reports. The cases are a hash mismatch, a missing file, and a pause followed by a resumed
 * ranged request. Each test polls localModelState until the status leaves "downloading". tearDown
 * deletes the model so no part file carries into the next test.
 */
package expo.modules.viwabubble

import host.BackendServer
import host.ExpoHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineModelTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = ExpoHost(app)
  private val backend = BackendServer()
  private val base = backend.url + "/models/"

  @After
  fun tearDown() {
    host.call("ViwaBubble", "deleteLocalModel")
    backend.close()
  }

  @Suppress("UNCHECKED_CAST")
  private fun state() = host.call("ViwaBubble", "localModelState") as Map<String, Any?>

  /**
   * Polls every 20 ms for at most 10 s, then returns the latest state whether or not the download
   * has stopped.
   */
  private fun awaitStopped(): Map<String, Any?> {
    val end = System.currentTimeMillis() + 10_000
    while (state()["status"] == "downloading" && System.currentTimeMillis() < end) Thread.sleep(20)
    return state()
  }

  @Test
  fun aFileWhoseHashIsWrongIsNotInstalled() {
    // 6,310 bytes of 'a' are served. The module must reject them on hash, fall back to "none" with
    // error "failed", and still report the expected total.
    backend.files["tokens.txt"] = ByteArray(6_310) { 'a'.code.toByte() }
    host.call("ViwaBubble", "downloadLocalModel", base)
    val stopped = awaitStopped()
    assertEquals("none", stopped["status"])
    assertEquals("failed", stopped["error"])
    assertEquals(71_053_214L, stopped["total"])
  }

  @Test
  fun aMissingFileIsANetworkError() {
    // No file is registered on the backend, so the fetch fails; it must be reported as "network"
    // rather than "failed".
    host.call("ViwaBubble", "downloadLocalModel", base)
    assertEquals("network", awaitStopped()["error"])
  }

  @Test
  fun pauseKeepsThePartAndTheNextDownloadResumesWithRange() {
    backend.files["tokens.txt"] = ByteArray(6_310) { it.toByte() }
    backend.slowFiles = true
    host.call("ViwaBubble", "downloadLocalModel", base)
    // Paused once the first bytes are on disk.
    val end = System.currentTimeMillis() + 10_000
    while (state()["downloaded"] == 0L && System.currentTimeMillis() < end) Thread.sleep(10)
    assertEquals("downloading", state()["status"])
    host.call("ViwaBubble", "pauseLocalModel")
    val paused = awaitStopped()
    assertEquals("paused", paused["status"])
    val kept = (paused["downloaded"] as Long)
    // The part kept on disk must be non-empty and shorter than the whole 6,310-byte file.
    assertTrue(kept in 1 until 6_310)

    backend.slowFiles = false
    host.call("ViwaBubble", "downloadLocalModel", base)
    awaitStopped()
    // The resumed download must ask for the bytes after the kept part. The backend records each
    // request as a string ending in its range.
    assertTrue(backend.requests.last(), backend.requests.last().endsWith("range=bytes=$kept-"))
    host.call("ViwaBubble", "deleteLocalModel")
    // Delete resets progress and error but keeps the known total.
    assertEquals(mapOf("status" to "none", "downloaded" to 0L, "total" to 71_053_214L, "error" to null), state())
  }
}
