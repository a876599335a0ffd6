/*
 * Wraps a single, fixed plugin install as a `ToolReconfigurator`, with plugin id, URL, version,
 * channel and source all set at construction. `reconfigure` hands
 * `EnterpriseIntelliJToolRestarter` an `Update` that lists this plugin as a forced required plugin
 * with the given version. It also passes a block that performs the install through
 * `EnterprisePluginInstallationManager`.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJToolRestarter
import com.jetbrains.toolbox.enterprise.EnterpriseToolUpdates
import com.jetbrains.toolbox.enterprise.settings.EnterpriseRequiredPluginSetting
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import kotlinx.coroutines.flow.StateFlow
import okhttp3.HttpUrl

/**
 * A tool configuration strategy that installs a plugin when invoked.
 */
class EnterprisePluginInstallationToolConfigurator(
    private val pluginId: PluginId,
    private val pluginUrl: HttpUrl,
    private val pluginVersion: BuildNumber?,
    private val pluginChannel: EnterprisePluginChannel,
    private val pluginSource: EnterprisePluginSource?,
    private val enterprisePluginInstallationManager: EnterprisePluginInstallationManager,
    private val enterpriseIntelliJToolRestarter: EnterpriseIntelliJToolRestarter
) :
    ToolReconfigurator {

    /**
     * The label is built once, with the plugin id substituted into the localizable template, and
     * never changes.
     */
    override val displayName: StateFlow<LocalizableString> =
        SingleStateFlow(
            trl(
                "Installing plugin {{pluginId}}\u2026",
                "pluginId" to pluginId.id
            )
        )

    /**
     * The same `toolInstance` is passed twice to the restarter, alongside a one-element `Update`
     * whose setting has `forced` set to true.
     */
    override suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance {
        return enterpriseIntelliJToolRestarter.runWithToolRelaunchingIfNeeded(
            toolInstance,
            EnterpriseToolUpdates.Update(
                requiredPlugins = listOf(
                    EnterpriseRequiredPluginSetting(
                        enterpriseSetting = EnterpriseSetting(value = pluginId.id, forced = true, null),
                        version = pluginVersion,
                    )
                )
            ),
            toolInstance
        ) {
            // The block uses the `toolInstance` captured from `reconfigure` rather than any
            // argument, and forwards every constructor value unchanged to the manager.
            enterprisePluginInstallationManager.installPlugin(
                toolInstance = toolInstance,
                pluginUrl = pluginUrl,
                pluginId = pluginId,
                pluginVersion = pluginVersion,
                pluginChannel = pluginChannel,
                pluginSource = pluginSource
            )
        }
    }
}
