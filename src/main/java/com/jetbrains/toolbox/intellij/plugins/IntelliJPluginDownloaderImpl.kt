/*
 * Downloads a plugin zip to a random temporary path in the download manager's directory,
 * optionally checks its checksum, then unpacks it into a sibling directory. The shared download
 * step comes from PluginDownloaderCommon, and this class adds verification and extraction. The zip
 * is deleted once verification fails or once extraction ends, whether or not it succeeded. matches
 * picks which installed tools use this downloader.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.interop.extractZip
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.InstalledTool
import java.io.IOException
import java.util.UUID
import okio.FileSystem
import org.tinylog.kotlin.Logger

/**
 * The verifier is optional. Passing null turns checksum checking off.
 */
class IntelliJPluginDownloaderImpl(private val downloadManager: DownloadManager, private val shellEnvironment: ShellEnvironment,
                                   private val fileSystem: FileSystem,
                                   private val intelliJPluginVerifier: IntelliJPluginVerifier?) :
    PluginDownloaderCommon(downloadManager, fileSystem), ToolPluginDownloader {

    override suspend fun downloadZippedPlugin(pluginDownloadData: PluginDownloadData, eTag: String?): PluginDownloadResult {

        //Create random file names in downloadDir and use this as basis for zipped plugin and unzipped dir
        val randomBase = UUID.randomUUID()
        val downloadDir = downloadManager.downloadDirectory

        // Temp paths for the downloaded zip and its extracted contents
        val tempPluginFile = downloadDir.resolve("$randomBase.zip")
        // Sharing the UUID base keeps the zip and its unpacked directory paired, for example
        // abc.zip and abc-unpacked.
        val tempPluginFileUnpacked = downloadDir.resolve("$randomBase-unpacked")

        // Download plugin, else return the error
        val result = downloadZippedPlugin(pluginDownloadData.url, pluginDownloadData.pluginId, eTag, tempPluginFile)
        // A non-success download result is passed through unchanged, and verification and
        // unpacking are not attempted.
        if (result !is PluginDownloadResult.Success) return result

        try {

            // With no verifier this is null, which the when treats the same as Skipped.
            val verifyResult = intelliJPluginVerifier?.verifyZippedPlugin(tempPluginFile, pluginDownloadData.pluginId)
            when (verifyResult) {
                IntelliJPluginVerifier.Result.Success -> Logger.debug("Checksum verification successful for plugin downloaded from ${pluginDownloadData.url}")
                IntelliJPluginVerifier.Result.Failure -> {
                    Logger.warn("Checksum verification failed for plugin downloaded from ${pluginDownloadData.url}")
                    deleteFile(tempPluginFile)
                    // Returning here means the unpacked directory is never created.
                    return PluginDownloadResult.VerificationError
                }
                null, IntelliJPluginVerifier.Result.Skipped -> Logger.debug("Checksum verification skipped for plugin downloaded from ${pluginDownloadData.url}")
            }

            // Unzip plugin
            val errorResult: PluginDownloadResult.Error?
            //Make sure to delete zipped file if it fails or completes
            try {
                // Any Exception from extraction, including IOException, becomes an Error result
                // here, so it does not reach the outer catch.
                errorResult = try {
                    extractZip(shellEnvironment, fileSystem, tempPluginFile, tempPluginFileUnpacked)
                    Logger.debug("Unpacked plugin file $tempPluginFile into $tempPluginFileUnpacked")
                    null
                } catch (t: Exception) {
                    Logger.warn("Failed to unpack plugin from ${pluginDownloadData.url} to $tempPluginFileUnpacked ($t)")
                    PluginDownloadResult.Error("Failed to unpack plugin from ${pluginDownloadData.url} to $tempPluginFileUnpacked ($t)")
                }
            } finally {
                // If deleting the zip throws an IOException, it skips the return below and is
                // handled by the outer catch.
                deleteFile(tempPluginFile)
            }

            errorResult?.let { return it }

            // Return result
            return PluginDownloadResult.Success(tempPluginFileUnpacked, result.eTag)
        } catch (e: IOException) {
            // This catch only sees IOExceptions from verification or from deleteFile, since
            // extraction errors are handled above.
            return failedToDelete(e, tempPluginFile)
        }
    }


    /**
     * True only for tools that have an IntelliJ extension and whose tool id is not a VSCode type.
     */
    override fun matches(tool: InstalledTool): Boolean {
        // Do not use this downloader for vscode based applications.

        return !with(WellKnownApplications) { tool.toolId.isVSCodeType() } && tool.intellijExtension != null
    }
}
