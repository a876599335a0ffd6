/*
 * Fetches a file to a target path and verifies it against an expected SHA-256 hex digest.
 * downloadFile first copies a local file: URL into place, then returns early when the target
 * already holds matching content. Otherwise it downloads through the DownloadManager, checks the
 * digest again, and raises an error on any other outcome or on a mismatch. checkSha256 is the
 * shared verification step and turns an unreadable file or a hashing error into a mismatch.
 */
package com.jetbrains.toolbox.gateway.deploy

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.io.isReadable
import com.jetbrains.toolbox.common.security.sha256
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import java.net.URI
import java.nio.file.Paths
import kotlinx.coroutines.withContext
import kotlin.text.toHexString
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.tinylog.kotlin.Logger

object DeployUtil {
  const val deployResultPrefix = "~RESULT: "

  suspend fun downloadFile(fs: FileSystem, downloadManager: DownloadManager, url: String, sha256: String, targetFile: Path) {
    // A file: URL (see JbrDistributionProvider) is a file on this machine: it is copied, not downloaded.
    if (url.startsWith("file:")) fs.copy(Paths.get(URI(url)).toOkioPath(), targetFile)
    // A matching file from an earlier run, or from the copy above, skips the network entirely.
    if (checkSha256(fs, targetFile, sha256)) {
      Logger.info("File '$targetFile' was already downloaded from '$url', sha256 '$sha256'")
      return
    }

    // The download runs inside the coroutine context that createSession returns.
    when (val downloadResult = withContext(downloadManager.createSession()) {
      downloadManager.fileDownloader.getFile(url, targetFile, -1L, ActionProgress(0, notr("")))
    }) {
      DownloadResult.Cancelled -> error("Download was cancelled: $url")
      is DownloadResult.Downloaded -> {
        if (checkSha256(fs, targetFile, sha256)) {
          return // OK
        }
        error("File '$targetFile' was downloaded from '$url', but has an incorrect sha256 checksum")
      }

      is DownloadResult.Failed -> error("Download of '$url' failed: ${downloadResult.error}")
      is DownloadResult.NotConnected -> error("Not connected to download '$url': ${downloadResult.error}")
      // The local file has already failed the digest check, so it is deleted and the whole
      // procedure starts again from the top.
      DownloadResult.NotModified -> {
        Logger.warn("Re-downloading file from '$url' since previous download does not match sha256 checksum: $targetFile")
        fs.delete(targetFile)
        downloadFile(fs, downloadManager, url, sha256, targetFile)
      }
    }
  }


  private fun checkSha256(fs: FileSystem, file: Path, sha256: String): Boolean =
    try {
      // The expected value is lowercased, so an uppercase hex digest still matches, and a missing
      // file gives false without attempting to hash.
      fs.isReadable(file) && fs.sha256(file).toHexString() == sha256.lowercase()
    } catch (t: Throwable) {
      Logger.warn(t, "Error checking sha256 of $file: ${t.message}")
      false
    }
}
