package expo.modules.viwabubble

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.concurrent.thread

/**
 * Installing the offline captioning model in the background.
 *
 * The four files are pinned by size and SHA-256. A download that does
 * not match its checksum is discarded rather than installed.
 *
 * Downloads resume from the partial file left by an earlier attempt.
 */
object OfflineModelInstaller {
  private val MODEL_FILES = listOf(
    ModelFile("tokens.txt", 6_310, "396dbeb5f4858875690716084f54e90d339679d0ba3e6b5b584f3d7589254d2d"),
    ModelFile("decoder.onnx", 617_488, "455ba38466fce8d5a57e7db68a323b684079ca4d9e1dd93a740d9b2429aae3b1"),
    ModelFile("joiner.onnx", 336_817, "d406f616736350e2a7df3e39398b78eb2fc1a2ca6973a19d3853fa3227e25b52"),
    ModelFile("encoder.onnx", 70_092_599, "d4881c57449d581e0770fd53fa66c2fdc6cd167d92ece7c715e603defc96d9d4"),
  )
  /**
   * 71,053,214 bytes in total. Progress is reported against this figure.
   */
  private val TOTAL_BYTES = MODEL_FILES.sumOf { it.sizeBytes }

  // When true the download stops at the next buffer; the flag is how a
  // deletion reaches a transfer that is mid-copy.
  @Volatile
  private var cancelRequested = false

  @Volatile
  private var downloadThread: Thread? = null

  // A deletion asked for while a transfer is running; acted on once the
  // worker has stopped.
  @Volatile
  private var restartRequested = false

  // Why the last attempt stopped.
  @Volatile
  private var lastError: String? = null

  fun getModelDir(context: Context): File =
    File(context.filesDir, "caption-model/kroko-en-2025-08-06")

  fun getFilePath(context: Context, name: String): String =
    File(getModelDir(context), name).absolutePath

  /**
   * The marker is written only after all four files pass their checksums. Files on disk alone do
   * not count as installed.
   */
  fun isInstalled(context: Context): Boolean =
    File(getModelDir(context), ".ready").exists()

  /**
   * Starts downloading on a background thread, or does nothing when already
   * running or installed. Never installs anything the checksums do not vouch for.
   */
  @Synchronized
  fun startDownload(context: Context, baseUrl: String) {
    if (isInstalled(context)) return
    val thread = downloadThread
    if (thread != null && thread.isAlive) return
    // Flags left over from an earlier cancel or delete are cleared before a new worker starts.
    cancelRequested = false
    restartRequested = false
    lastError = null
    // The worker keeps only the application context, so it never holds an Activity.
    val appContext = context.applicationContext
    downloadThread =
      thread(isDaemon = true, name = "viwa-caption-model") {
        downloadModel(appContext, baseUrl.trimEnd('/'))
      }
  }

  fun requestCancel() {
    cancelRequested = true
  }

  /**
   * Removes the model. A running transfer is cancelled and the files are
   * removed once it has stopped.
   */
  fun deleteModel(context: Context) {
    cancelRequested = true
    lastError = null
    val thread = downloadThread
    // While a worker is alive, deletion waits for its finally block, since deleting now would race
    // the copy.
    if (thread != null && thread.isAlive) {
      restartRequested = true
      return
    }
    getModelDir(context).deleteRecursively()
  }

  private fun downloadModel(context: Context, baseUrl: String) {
    try {
      val dir = getModelDir(context)
      dir.mkdirs()
      for (model in MODEL_FILES) {
        // Cancellation is checked between files and within each copy. A cancelled run never writes
        // the marker.
        if (cancelRequested) break
        downloadFile(File(dir, model.name), "$baseUrl/${model.name}", model)
      }
      if (!cancelRequested) {
        File(dir, ".ready").writeText("kroko-en-2025-08-06")
        Log.i("ViwaCaptions", "offline model installed")
      }
    } catch (e: Exception) {
      Log.w("ViwaCaptions", "offline model download stopped", e)
      // HTTP errors and a failed rename are IOExceptions and report "network". A checksum mismatch
      // reports "failed".
      lastError = if (e is IOException) "network" else "failed"
    } finally {
      // This runs after the worker has stopped writing, so the delete cannot be undone by a late
      // write. The handle is cleared after it, so no new worker starts while the folder goes.
      if (restartRequested) getModelDir(context).deleteRecursively()
      downloadThread = null
    }
  }

  private fun downloadFile(target: File, url: String, model: ModelFile) {
    // A finished file of the right size is trusted and not hashed again.
    if (target.exists() && target.length() == model.sizeBytes) return
    val partial = File("${target.path}.part")
    // A partial file longer than the real one cannot be a prefix of it.
    if (partial.length() > model.sizeBytes) partial.delete()
    if (partial.length() < model.sizeBytes) {
      val offset = partial.length()
      val connection = URL(url).openConnection() as HttpURLConnection
      connection.connectTimeout = 15_000
      connection.readTimeout = 30_000
      // The download resumes from the partial file. A server that answers 200 sends the whole
      // file, and the partial is then overwritten from the start rather than appended to.
      if (offset > 0) connection.setRequestProperty("Range", "bytes=$offset-")
      try {
        val status = connection.responseCode
        val isResume = status == HttpURLConnection.HTTP_PARTIAL
        if (status != HttpURLConnection.HTTP_OK && !isResume) {
          throw IOException("HTTP $status for ${model.name}")
        }
        connection.inputStream.use { input ->
          FileOutputStream(partial, isResume).use { output ->
            val buffer = ByteArray(64 * 1024)
            while (!cancelRequested) {
              val read = input.read(buffer)
              if (read < 0) break
              output.write(buffer, 0, read)
            }
          }
        }
      } finally {
        connection.disconnect()
      }
      // The partial file is kept so the next attempt can resume. Its checksum is checked only once
      // it is complete.
      if (cancelRequested) return
    }
    // On a mismatch the partial is deleted, so the next attempt starts from zero instead of
    // resuming corrupt bytes.
    if (sha256Of(partial) != model.sha256) {
      partial.delete()
      throw IllegalStateException("checksum mismatch for ${model.name}")
    }
    if (!partial.renameTo(target)) throw IOException("could not move ${model.name} into place")
  }

  private fun sha256Of(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(64 * 1024)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
    }
    // Lowercase hex with two digits per byte, the same form as the pinned checksums.
    return digest.digest().joinToString("") { "%02x".format(it) }
  }

  /**
   * Where the install stands, for the panel to show.
   */
  class ModelState(
    val status: DownloadStatus,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val error: String?,
  )

  enum class DownloadStatus(val label: String) {
    None("none"),
    Downloading("downloading"),
    Paused("paused"),
    Installed("installed"),
  }

  /**
   * Reports the install status, how many bytes are on disk so far and why
   * the last attempt stopped, if it did.
   */
  fun getState(context: Context): ModelState {
    if (isInstalled(context)) {
      return ModelState(DownloadStatus.Installed, TOTAL_BYTES, TOTAL_BYTES, null)
    }
    val dir = getModelDir(context)
    var downloaded = 0L
    for (model in MODEL_FILES) {
      val target = File(dir, model.name)
      val partial = File(dir, "${model.name}.part")
      // A finished file is counted before its partial, so no file is counted twice.
      downloaded += when {
        target.exists() -> target.length()
        partial.exists() -> partial.length()
        else -> 0L
      }
    }
    val worker = downloadThread
    val status = when {
      worker != null && worker.isAlive -> DownloadStatus.Downloading
      // "Paused" covers any leftover bytes with no live worker, including after a failure.
      downloaded > 0 -> DownloadStatus.Paused
      else -> DownloadStatus.None
    }
    return ModelState(status, downloaded, TOTAL_BYTES, lastError)
  }

  private class ModelFile(val name: String, val sizeBytes: Long, val sha256: String)
}
