package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.tools.WellKnownApplications
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger

/**
 * Asks the organisation server which options apply to the given tools (and to the app itself)
 * with a POST of the tools to `/api/tools/settings`; the session's account interceptor signs the
 * request. Null when there is no organisation or the server gives no usable answer.
 */
class EnterpriseToolOptionsProviderImpl(
    private val downloadManager: DownloadManager,
    private val configManager: EnterpriseConfigManager,
) : EnterpriseToolOptionsProvider {
    override suspend fun getToolOptions(requestedTools: List<AppTypeAndBuild>): ToolOptions? {
        val serverUrl = configManager.config.value?.machineConfig?.tbeServerUrl?.trimEnd('/') ?: return null
        val tools = (requestedTools + AppTypeAndBuild(WellKnownApplications.toolbox, Build.buildNumber)).distinct()
        val request = jsonx.encodeToJsonElement(EnterpriseSettingsRequest.serializer(), enterpriseSettingsRequest(tools, batch = true)).jsonObject
        val url = "$serverUrl/api/tools/settings"
        val (result, body) = downloadManager.createSession().post(url, request, noCache = true)
        if (result !is DownloadResult.Downloaded) {
            Logger.warn("Unable to get tool options from $url: $result")
            return null
        }
        return try {
            val response = jsonx.decodeFromString(EnterpriseV2SettingsResponse.serializer(), body.toString(Charsets.UTF_8))
            ToolOptions(
                toolOptions = response.tools.associateBy { AppTypeAndBuild(it.appType, it.build) },
                autoInstalledTools = response.autoInstalledTools,
                services = response.services,
            )
        } catch (e: Exception) {
            Logger.error(e, "Malformed tool options from $url")
            null
        }
    }
}
