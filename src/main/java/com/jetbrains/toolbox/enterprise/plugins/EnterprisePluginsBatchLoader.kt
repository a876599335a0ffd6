/*
 * Downloads the enterprise-configured plugins for one installed tool in parallel and returns only
 * the successful downloads. downloadPlugins drops plugins whose metadata says no compatible
 * version exists and resolves a download URL for each remaining plugin. It packs that URL with the
 * metadata eTag, an exact-version URL for the installed version and an optional redirect URL into
 * a BatchPluginDownloadData. Each entry then runs through downloadPlugin in its own async task,
 * which checks eTags, picks a downloader and turns its outcome into a Result or null. Nothing is
 * downloaded unless an enterprise config is active.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.tools.WellKnownApplications.isVSCodeType
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.notifications.LoadedPlugins
import com.jetbrains.toolbox.enterprise.rest.PluginInstallDataV2
import com.jetbrains.toolbox.enterprise.rest.PluginMetadata
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadData
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadResult
import com.jetbrains.toolbox.intellij.plugins.ToolPluginDownloader
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.supervisorScope
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.tinylog.kotlin.Logger

/**
 * downloadPlugin uses the first entry of toolPluginDownloader whose matches accepts the tool, so
 * the order of that list decides which downloader wins when several match.
 */
class EnterprisePluginsBatchLoader(
    private val availableToolProvider: AvailableToolProvider,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterprisePluginETagProvider: EnterprisePluginETagProvider,
    private val enterprisePluginDownloadUrlResolver: EnterprisePluginDownloadUrlResolver,
    private val toolPluginDownloader: List<ToolPluginDownloader>,
    private val enterprisePluginEtagFetcher: EnterprisePluginETagFetcher
) {

    /**
     * @param url Download URL provided by TBE server configuration
     * @param pluginId Plugin ID
     * @param downloadResult Result of zip plugin downloading
     */
    data class Result(
        val url: String,
        val pluginId: PluginId,
        val downloadResult: PluginDownloadResult.Success
    )

    /**
     * One work item per plugin. exactVersionUrl points at the currently installed version and only
     * serves to fetch an eTag when none is stored. redirectURL, when set, replaces data.url for
     * the actual download.
     */
    private data class BatchPluginDownloadData(
        val data: PluginDownloadData,
        val exactVersionUrl: HttpUrl?,
        val redirectURL: HttpUrl?
    )

    /**
     * Downloads plugins for specified parameters and returns the results of the successful downloads.
     */
    suspend fun downloadPlugins(
        toolInstance: ToolInstance,
        pluginInstallDataList: List<PluginInstallDataV2>,
        installedPlugins: LoadedPlugins,
    ): List<Result> {

        /**
         * These ids are collected only for the warning below.
         */
        val pluginIds = pluginInstallDataList.map { it.enterpriseSetting.value }
        val config = enterpriseConfigManager.config.value
        /**
         * Without a TBE organization config no URL can be resolved, so the whole batch returns
         * empty.
         */
        if (config == null) {
            Logger.warn(
                "Unable to download TBE plugins $pluginIds for ${ toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool) }. No active TBE organization is available"
            )
            return emptyList()
        }

        /**
         * The mapNotNull step further down also drops any plugin whose URL cannot be resolved,
         * such as for an unknown tool or one without IntelliJ properties.
         */
        val pluginDownloadData = pluginInstallDataList
            .filter { pluginInstallData ->
                if (pluginInstallData.metadata is PluginMetadata.NotFoundPluginMetadata) {
                    Logger.info(
                        "Skipping download of TBE plugin ${pluginInstallData.enterpriseSetting.value} as there is no compatible version that could be offered for ${ toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool) }"
                    )
                    return@filter false
                }

                true
            }
            .mapNotNull { pluginInstallData ->
                val urlToDownload = getPluginDownloadUrl(
                    config.machineConfig,
                    pluginInstallData,
                    toolInstance
                ) ?: return@mapNotNull null

                val pluginId = PluginId(pluginInstallData.enterpriseSetting.value)

                // When no installed entry is found, installedVersion stays null, so neither an
                // exact-version URL nor the version comparison below applies.
                val pluginInfo = installedPlugins.mapOrDefault(null) {
                    it[pluginId]
                }
                // Used to determine if eTag should be used or exact version in the URL
                val installedVersion = pluginInfo?.pluginVersion
                val metadata = pluginInstallData.metadata
                val eTag = (metadata as? PluginMetadata.TbePluginMetadata)?.eTag

                val data = PluginDownloadData(
                    pluginId,
                    urlToDownload,
                    pluginInstallData.source?.value,
                    eTag = eTag
                )

                // The install data is copied with the installed version so the resolver builds a
                // URL for exactly that version. For example, installed 1.2 with config asking for
                // latest yields a 1.2 URL, used later only to fetch an eTag.
                val exactVersionUrl = installedVersion?.let {
                    getPluginDownloadUrl(
                        config.machineConfig,
                        pluginInstallData.copy(version = it),
                        toolInstance
                    )
                }

                // The redirect is kept only on a fresh install, or when a pinned configured
                // version equals the installed one. Installed 2.0 with configured 2.0 keeps the
                // redirect. Installed 1.0 with configured null or 2.0 drops it.
                val redirectURL = if (installedVersion == null || (pluginInstallData.version != null && installedVersion == pluginInstallData.version)) {
                    (pluginInstallData.metadata as? PluginMetadata.RedirectPluginMetadata)?.url?.toHttpUrlOrNull()
                } else {
                    null
                }

                BatchPluginDownloadData(data, exactVersionUrl, redirectURL)
            }

        if (pluginDownloadData.isEmpty()) {
            return emptyList()
        }

        /**
         * supervisorScope stops one failing download from cancelling the others, and each await is
         * caught on its own.
         */
        return supervisorScope {
            pluginDownloadData.map {
                async {
                    downloadPlugin(toolInstance, it)
                } to it.data.pluginId
            }
                .mapNotNull {
                    try {
                        it.first.await()
                    } catch (e: Exception) {
                        // This rethrows if the surrounding coroutine was cancelled, so a
                        // cancellation is not logged and swallowed as a plugin failure.
                        currentCoroutineContext().ensureActive()
                        Logger.warn(e, "Unhandled exception was thrown while downloading plugin ${it.second}")
                        null
                    }
                }
        }
    }

    private suspend fun downloadPlugin(
        toolInstance: ToolInstance,
        batchPluginDownloadData: BatchPluginDownloadData
    ): Result? {
        val pluginDownloadData = batchPluginDownloadData.data
        val pluginId = pluginDownloadData.pluginId
        val urlToDownload = pluginDownloadData.url

        Logger.info("TBE plugin $pluginId is being downloaded for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)}")

        // If the stored eTag equals the metadata eTag, the plugin counts as current and no request
        // is made. A null stored eTag never matches.
        val existingETag = enterprisePluginETagProvider.getETag(toolInstance, pluginId)
        if (existingETag != null && existingETag == pluginDownloadData.eTag) {
            Logger.info("TBE $pluginId is up-to-date according to metadata eTag for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)}")
            return null
        }

        val downloader = toolPluginDownloader.find {
            it.matches(toolInstance.tool)
        }

        val downloadResult = if (downloader == null) {
            PluginDownloadResult.Error("Did not find matching downloader for the tool.")
        } else {
            if (batchPluginDownloadData.redirectURL == null) {
                // Without a redirect, the stored eTag is preferred. Only when it is absent is an
                // eTag fetched from the installed version's URL, which lets the server answer
                // NotModified for an unchanged version.
                val eTag = existingETag ?: batchPluginDownloadData.exactVersionUrl?.let {
                    enterprisePluginEtagFetcher.getEtag(it)
                }
                downloader.downloadZippedPlugin(pluginDownloadData, eTag)
            } else {
                // With a redirect, the download goes to the redirect URL and only the stored eTag
                // is sent along.
                downloader.downloadZippedPlugin(pluginDownloadData.copy(url = batchPluginDownloadData.redirectURL), existingETag)
            }
        }

        when (downloadResult) {
            is PluginDownloadResult.Success -> {
                // A Success without a path is logged as skipped but is still returned as a Result.
                if (downloadResult.path != null) {
                    Logger.info("TBE plugin $pluginId is downloaded and extracted into ${downloadResult.path} for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)}")
                } else {
                    Logger.info("TBE plugin $pluginId is download skipped for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)}")
                }
                // The Result records the resolved URL, even when the download itself went through
                // the redirect URL.
                return Result(urlToDownload.toString(), pluginId, downloadResult)
            }

            is PluginDownloadResult.NotModified -> {
                Logger.info("TBE $pluginId is up-to-date for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)}")
            }

            is PluginDownloadResult.Error -> {
                Logger.warn("TBE plugin $pluginId downloading has finished with error for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)}. ${downloadResult.message}")
            }
            is PluginDownloadResult.VerificationError -> {
                Logger.warn("TBE plugin $pluginId downloading has finished with verification error for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)}.")
            }
        }

        // NotModified and both error kinds end here with null, so they are left out of the batch
        // result.
        return null
    }

    private fun getPluginDownloadUrl(
        config: TbeMachineConfig,
        install: PluginInstallDataV2,
        toolInstance: ToolInstance
    ): HttpUrl? {
        // VS Code-type tools get no product code. Other tools need an entry in the available tool
        // state that has IntelliJ properties; otherwise this returns null and the plugin is
        // skipped.
        val productCode = if (!toolInstance.tool.toolId.isVSCodeType()) {
            val tools = availableToolProvider.state.value.tools
            val toolInfo = tools[toolInstance.tool.toolId] ?: run {
                return null
            }

            val intelliJProperties = toolInfo.tool.intelliJProperties ?: return null
            intelliJProperties.productCode
        } else {
            null
        }

        // The URL is built from the tool, build number, product code and the plugin's url,
        // version, channel and source. A null result also makes the caller drop the plugin.
        return enterprisePluginDownloadUrlResolver.resolveUrl(
            config = config,
            toolId = toolInstance.tool.toolId.value,
            buildNumber = toolInstance.tool.buildNumber,
            productCode = productCode?.value,
            pluginUrl = install.url,
            pluginVersion = install.version?.toString(),
            pluginChannel = install.channel,
            pluginSource = install.source?.value
        )
    }
}
