/*
 * Fetches the JBA license list from a fixed assets URL and sorts the result into three outcomes
 * for callers. Each call opens a fresh download-manager session, so no state carries over between
 * downloads.
 */
package com.jetbrains.toolbox.licensing.jba

import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import kotlinx.serialization.SerializationException
import org.tinylog.kotlin.Logger
import kotlin.text.Charsets

class JBALicenseInfoDownloader(private val downloadManager: DownloadManager, private val jbaAssetsUrl: String) {

  /**
   * Downloads and parses JBA licenses.
   * @return [JetBrainsUserLicenses], empty on a server error, or null on a network or parse error.
   */
  suspend fun download(): JetBrainsUserLicenses? {
    val session = downloadManager.createSession()
    val jbaUrl = jbaAssetsUrl

    Logger.info("Getting JBA licenses at '$jbaUrl'")

    // Destructures the download into a status and the raw bytes; the bytes are read only on the
    // success and parse-failure paths.
    val (result, data) = session.getAsync(jbaUrl, 1_000_000L)
    return when {
      result is DownloadResult.NotConnected -> {
        Logger.warn("Failed to get JBA licenses due to a network error: ${result.error}")
        null
      }
      // NotConnected is matched first, so a network failure never reaches this branch and yields
      // null rather than an empty list.
      !result.isSuccessful -> {
        Logger.error("Failed to get JBA licenses due to a server error: $result")
        JetBrainsUserLicenses(emptyList())
      }
      else -> try {
        // Decoding uses the shared jsonx configuration; only SerializationException is caught
        // here, so any other exception propagates to the caller.
        val jbaLicenses = jsonx.decodeFromString<JetBrainsUserLicenses>(data.toString(Charsets.UTF_8))
        jbaLicenses.apply {
          Logger.info("JBA licenses: ${assets.joinToString { it.code }}")
        }
      } catch (e: SerializationException) {
        Logger.error("Failed to parse the JBA license server response: '${data.toString(Charsets.UTF_8)}'")
        null
      }
    }
  }
}
