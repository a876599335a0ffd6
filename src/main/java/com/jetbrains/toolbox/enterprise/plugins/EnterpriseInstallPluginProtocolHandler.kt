/*
 * Handles install-plugin URIs by reading the plugin parameters from the query, checking that this
 * machine has an organization config and an active account, and selecting installed tools of the
 * requested ecosystem. For each selected tool, installPlugin resolves a download URL and passes an
 * installation configurator to ToolManager.reconfigure for that tool's channel. VS Code-type tools
 * are also launched after their install request.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.tools.WellKnownApplications.isVSCodeType
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJToolRestarter
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.Ecosystem
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.tinylog.kotlin.Logger
import java.net.URI

class EnterpriseInstallPluginProtocolHandler(
    private val toolManager: ToolManager,
    private val availableToolProvider: AvailableToolProvider,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterprisePluginInstallationManager: EnterprisePluginInstallationManager,
    private val enterprisePluginDownloadUrlResolver: EnterprisePluginDownloadUrlResolver,
    private val enterpriseIntelliJToolRestarter: EnterpriseIntelliJToolRestarter,
    private val processLauncher: ProcessLauncher,
) : ProtocolHandler {
    /**
     * Only the URI host is checked, so a URI whose host is install-plugin is claimed whatever its
     * path or query.
     */
    override fun canHandle(uri: URI): Boolean = uri.host == "install-plugin"

    override suspend fun handle(uri: URI) {
        val queryParameters = uri.parseQuery()
        val pluginId = queryParameters["pluginId"]
        val pluginVersion = queryParameters["version"]
        val pluginChannel = queryParameters["channel"]
        val pluginSource = queryParameters["source"]
        // The ecosystem value must match an Ecosystem constant name exactly. When it is absent,
        // JB_IDE is used, which targets IntelliJ-based tools.
        val ecosystem = queryParameters["ecosystem"]?.let { Ecosystem.valueOf(it) } ?: Ecosystem.JB_IDE

        // pluginId is the only required parameter. A missing version, channel or source is passed
        // on as null or a default.
        if (pluginId == null) {
            Logger.warn("Required parameter 'pluginId' is missed")
            return
        }

        // Both the machine config and the active account are checked before any tool is touched;
        // either one missing ends the request with just a warning.
        val machineConfig = enterpriseConfigManager.config.value?.machineConfig
        if (machineConfig == null) {
            Logger.warn("JetBrains IDE Services is not configured for your machine. Please join the organization first")
            return
        }

        val activeAccount = enterpriseAccountProvider.activeAccount.value
        if (activeAccount == null) {
            Logger.warn("JetBrains IDE Services is not configured for your machine. Please log in the organization first")
            return
        }

        // Each channel is paired with its tool instance, and states that give no ToolInstance are
        // dropped.
        val installedTools = toolManager.model.value
            .mapNotNull { (channelId, state) ->
                state.toToolInstanceOrNull()?.let { instance -> channelId to instance }
            }

        // OTHER targets VS Code-like tools, everything else targets IntelliJ-based IDEs
        val filteredTools = installedTools
            .filter { (_, instance) ->
                if (ecosystem == Ecosystem.OTHER) {
                    instance.tool.toolId.isVSCodeType()
                } else {
                    instance.tool.intellijExtension != null
                }
            }

        // When no installed tool matches the ecosystem, the request ends with no log entry.
        if (filteredTools.isEmpty()) {
            return
        }

        // The version text becomes a BuildNumber and a missing channel becomes Stable, so every
        // matched tool receives the same request.
        filteredTools.forEach { (channelId, instance) ->
            installPlugin(
                channelId,
                instance,
                machineConfig,
                PluginId(pluginId),
                pluginVersion?.let { version -> BuildNumber(version) },
                pluginChannel?.let { ch -> EnterprisePluginChannel(ch) } ?: EnterprisePluginChannel.Stable,
                pluginSource?.let { s -> EnterprisePluginSource(s) },
            )

            // The launch follows the installPlugin call even if that call returned early without
            // reconfiguring the tool.
            if (ecosystem == Ecosystem.OTHER) {
                processLauncher.launch(ToolParameters.of(instance))
            }
        }

    }

    private fun installPlugin(
        channelId: ChannelId,
        instance: ToolInstance,
        machineConfig: TbeMachineConfig,
        pluginId: PluginId,
        pluginVersion: BuildNumber?,
        pluginChannel: EnterprisePluginChannel,
        pluginSource: EnterprisePluginSource?,
    ) {
        // A tool missing from the available-tool catalog is skipped without a log entry.
        val tool = availableToolProvider.state.value.tools[instance.tool.toolId] ?: return

        // productCode is null when the catalog entry has no IntelliJ properties, for example a VS
        // Code-type tool.
        val productCode = tool.tool.intelliJProperties?.productCode?.value

        // A null URL from the resolver skips this tool, and the remaining tools are still
        // processed.
        val pluginDownloadUrl = enterprisePluginDownloadUrlResolver.resolveUrl(
            machineConfig,
            instance.tool.toolId.value,
            instance.tool.buildNumber,
            productCode,
            pluginId,
            pluginVersion?.toString(),
            pluginChannel,
            pluginSource?.value,
        ) ?: return

        // The configurator carries the plugin request together with the installation manager and
        // the restarter, so the actual install happens inside ToolManager's reconfigure for this
        // channel.
        val reconfigurator = EnterprisePluginInstallationToolConfigurator(
            pluginId,
            pluginDownloadUrl,
            pluginVersion,
            pluginChannel,
            pluginSource,
            enterprisePluginInstallationManager,
            enterpriseIntelliJToolRestarter,
        )
        toolManager.reconfigure(channelId, reconfigurator)
    }
}
