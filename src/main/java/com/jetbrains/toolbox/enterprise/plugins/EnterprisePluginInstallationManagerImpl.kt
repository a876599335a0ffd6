/*
 * Downloads a plugin for a tool instance and hands a successful download to the installer,
 * returning the updated instance or the unchanged one. `installPlugin` first refuses tools that
 * lack an IntelliJ extension and are not VSCode-type, then refuses when no enterprise config is
 * active. It then builds `PluginDownloadData` for `performPluginInstallation`. That method fetches
 * an ETag, picks the first downloader that matches the tool, and branches on the download result.
 * Only a `Success` reaches `EnterprisePluginInstaller`, and extracted files are deleted when that
 * installer returns null.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadData
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadResult
import com.jetbrains.toolbox.intellij.plugins.ToolPluginDownloader
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.WellKnownApplications.isVSCodeType
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okio.FileSystem
import org.tinylog.kotlin.Logger

/**
 * Downloaders are tried in list order, so when several match the same tool, the earliest entry
 * wins.
 */
class EnterprisePluginInstallationManagerImpl(
    private val fileSystem: FileSystem,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterprisePluginETagProvider: EnterprisePluginETagProvider,
    private val toolPluginDownloader: List<ToolPluginDownloader>,
    private val enterprisePluginInstaller: EnterprisePluginInstaller
) : EnterprisePluginInstallationManager {

    /**
     * Never throws for the two guard cases: an unsupported tool or a missing config only logs a
     * warning and returns the same `toolInstance` it received.
     */
    override suspend fun installPlugin(
        toolInstance: ToolInstance,
        pluginUrl: HttpUrl,
        pluginId: PluginId,
        pluginVersion: BuildNumber?,
        pluginChannel: EnterprisePluginChannel,
        pluginSource: EnterprisePluginSource?
    ): ToolInstance {
        val intellijExtension = toolInstance.tool.intellijExtension
        // The tool passes if either check holds; for example, a VSCode-type tool with no IntelliJ
        // extension still goes on to download.
        if (intellijExtension == null && !toolInstance.tool.toolId.isVSCodeType()) {
            Logger.warn(
                "Unable to install TBE plugin $pluginId for ${
                    toolInstance.channel.displayNameWithVersion(
                        toolInstance.tool
                    )
                }. Plugin installation for non-intellij based tool is unsupported."
            )
            return toolInstance
        } else {
            // Reads the current config snapshot once; it is only checked for null and is not
            // otherwise used here.
            val enterpriseConfig = enterpriseConfigManager.config.value

            if (enterpriseConfig == null) {
                Logger.warn(
                    "Unable to install TBE plugin $pluginId for ${
                        toolInstance.channel.displayNameWithVersion(
                            toolInstance.tool
                        )
                    }. No active TBE organization is available"
                )
                return toolInstance
            }
            // The third argument is positional and carries the raw value of `pluginSource`, or
            // null when no source was given.
            val pluginDownloadData = PluginDownloadData(
                pluginId = pluginId,
                url = pluginUrl,
                pluginSource?.value
            )
            return performPluginInstallation(
                toolInstance, pluginDownloadData,
                pluginVersion, pluginChannel
            )
        }
    }

    /**
     * Every outcome except a successful install returns the input instance unchanged.
     */
    private suspend fun performPluginInstallation(
        toolInstance: ToolInstance,
        downloadData: PluginDownloadData,
        pluginVersion: BuildNumber?,
        pluginChannel: EnterprisePluginChannel
    ): ToolInstance {
        Logger.info(
            "JetBrains IDE Services plugin ${downloadData.pluginId} is being downloaded for ${
                toolInstance.channel.displayNameWithVersion(
                    toolInstance.tool
                )
            } with app type ${toolInstance.tool.toolId}"
        )

        // The ETag is looked up per tool instance and plugin and passed to the downloader, which
        // can then report `NotModified`.
        val eTag = enterprisePluginETagProvider.getETag(toolInstance, downloadData.pluginId)
        val downloader = toolPluginDownloader.firstOrNull { it.matches(toolInstance.tool) }
        // A missing downloader is turned into an `Error`, so the `when` below logs it like any
        // other download failure.
        val downloadResult =
            downloader?.downloadZippedPlugin(downloadData, eTag)
                ?: PluginDownloadResult.Error("Did not find matching downloader for the tool.")

        // The `VerificationError`, `NotModified` and `Error` branches only log and then fall
        // through to the final return.
        when (downloadResult) {
            is PluginDownloadResult.VerificationError -> {
                Logger.warn("JetBrains IDE Services plugin ${downloadData.pluginId} failed the signature check and is not installed")
            }

            is PluginDownloadResult.NotModified -> {
                Logger.info(
                    "JetBrains IDE Services plugin ${downloadData.pluginId} is up-to-date for ${
                        toolInstance.channel.displayNameWithVersion(
                            toolInstance.tool
                        )
                    }"
                )
            }

            is PluginDownloadResult.Error -> {
                Logger.warn(
                    "JetBrains IDE Services plugin ${downloadData.pluginId} installation was interrupted due to download error for ${
                        toolInstance.channel.displayNameWithVersion(
                            toolInstance.tool
                        )
                    }. ${downloadResult.message}"
                )
            }

            is PluginDownloadResult.Success -> {
                Logger.info(
                    "JetBrains IDE Services plugin ${downloadData.pluginId} is downloaded and extracted into ${downloadResult.path} for ${
                        toolInstance.channel.displayNameWithVersion(
                            toolInstance.tool
                        )
                    }"
                )
                // The source string is wrapped back into `EnterprisePluginSource`, and
                // `isAutoUpdate` is fixed to false for this explicit install.
                val uptodateTool = enterprisePluginInstaller.installPlugin(
                    toolInstance = toolInstance,
                    pluginId = downloadData.pluginId,
                    url = downloadData.url.toString(),
                    pluginVersion = pluginVersion,
                    channel = pluginChannel,
                    source = downloadData.source?.let { EnterprisePluginSource(it) },
                    isAutoUpdate = false,
                    successResult = downloadResult
                )
                // Installation failed: clean up the extracted plugin files
                downloadResult.path?.let {
                    // A null result from the installer marks a failed install; a null path skips
                    // cleanup entirely.
                    if (uptodateTool == null) {
                        // The recursive delete runs on the IO dispatcher so the file work stays
                        // off the calling coroutine's dispatcher.
                        withContext(Dispatchers.IO) {
                            fileSystem.deleteRecursively(it)
                        }
                    }
                }
                return uptodateTool ?: toolInstance
            }
        }
        return toolInstance
    }
}
