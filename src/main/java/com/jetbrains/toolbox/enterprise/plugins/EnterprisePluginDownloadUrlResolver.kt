/*
 * Builds the download URL for an enterprise plugin archive on the server named in the machine
 * config. The PluginId overload turns the id into the path /api/plugins/<id>/archive and passes it
 * to the path-based overload. That overload resolves the path against the server URL and adds
 * query parameters for the requesting tool, its build, and the wanted plugin version, channel and
 * source. A parse failure at either step is logged and returns null instead of throwing.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.rest.addEnterpriseSettingsRequest
import com.jetbrains.toolbox.enterprise.rest.enterpriseSettingsRequest
import com.jetbrains.toolbox.feed.PluginId

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import org.tinylog.kotlin.Logger

class EnterprisePluginDownloadUrlResolver {

    fun resolveUrl(
        config: TbeMachineConfig,
        toolId: String,
        buildNumber: BuildNumber,
        productCode: String?,
        pluginId: PluginId,
        pluginVersion: String?,
        pluginChannel: EnterprisePluginChannel,
        pluginSource: String?
    ): HttpUrl? = resolveUrl(
        config = config,
        toolId = toolId,
        buildNumber = buildNumber,
        productCode = productCode,
        pluginUrl = "/api/plugins/$pluginId/archive",
        pluginVersion = pluginVersion,
        pluginChannel = pluginChannel,
        pluginSource = pluginSource,
    )

    fun resolveUrl(
        config: TbeMachineConfig,
        toolId: String,
        buildNumber: BuildNumber,
        productCode: String?,
        pluginUrl: String,
        pluginVersion: String?,
        pluginChannel: EnterprisePluginChannel,
        pluginSource: String?
    ): HttpUrl? {
        val baseUrl = config.tbeServerUrl.toHttpUrlOrNull()
        if (baseUrl == null) {
            Logger.warn("Failed to parse JetBrains IDE Services URL: ${config.tbeServerUrl}")
            return null
        }

        // The path is resolved relative to the server URL, so a leading slash replaces the server
        // URL's own path instead of being appended to it.
        val pluginDownloadUrl = baseUrl.newBuilder(pluginUrl)
        if (pluginDownloadUrl == null) {
            Logger.warn("Failed to parse or resolve plugin installation URL: $pluginUrl")
            return null
        }

        return pluginDownloadUrl
            .addEnterpriseSettingsRequest(enterpriseSettingsRequest())
            .let {
                // With a product code, version holds the code and the build joined by a dash: code
                // IU with build text 241.1 gives product=IU and version=IU-241.1. Without a
                // product code, version is just 241.1.
                if (productCode != null) {
                    it.addQueryParameter("product", productCode)
                        .addQueryParameter("version", "$productCode-${buildNumber.toString()}")
                } else {
                    it.addQueryParameter("version", buildNumber.toString())
                }
            }
            .addQueryParameter("appType", toolId)
            .addQueryParameter("build", buildNumber.toString())
            .addQueryParameterIfValueNotNull("pluginVersion", pluginVersion)
            .apply {
                // Non-stable channels also receive plugins published to the stable channel
                if (pluginChannel != EnterprisePluginChannel.Stable) {
                    // The stable value goes in before the requested one, so a non-stable request
                    // sends two channel[] entries and a Stable request sends one.
                    addQueryParameter("channel[]", EnterprisePluginChannel.Stable.value)
                }
            }
            .addQueryParameterIfValueNotNull("channel[]", pluginChannel.value)
            .addQueryParameterIfValueNotNull("source", pluginSource)
            .build()
    }

    /**
     * Null values are skipped entirely, so an absent optional parameter is left out of the query
     * instead of appearing as a bare name with no value.
     */
    private fun HttpUrl.Builder.addQueryParameterIfValueNotNull(name: String, value: String?): HttpUrl.Builder {
        if (value != null) {
            return addQueryParameter(name, value)
        }

        return this
    }
}
