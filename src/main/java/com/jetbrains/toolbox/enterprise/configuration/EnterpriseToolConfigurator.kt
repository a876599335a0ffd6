/*
 * Applies an organisation's enterprise settings to an installed tool and returns the reconfigured
 * instance. `configure` blocks launching the tool's channel while `applyEnterpriseOptions` runs.
 * That method skips unmanaged, non-configurable or unconfigured cases, fetches the options for the
 * tool's app type and build, and marks the channel with an `EnterpriseChannelExtension`. It then
 * builds configuration steps and hands them to `EnterpriseMultistepToolConfigurator`. The plugin
 * download and the VM option diff run concurrently, while the disabled-plugin diff is computed
 * inline. The two top-level helpers reach the configurator's internal collaborators to do that
 * concurrent work.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.tools.WellKnownApplications.ifNonVSCodeOrNull
import com.jetbrains.toolbox.tools.WellKnownApplications.isVSCodeType
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.notifications.LoadedPlugins
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.tinylog.kotlin.Logger

/**
 * The internal collaborators are read by the top-level helpers at the end of this file. The
 * private ones are used only inside the class.
 */
class EnterpriseToolConfigurator(
    private val accountManager: AccountManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseToolOptionsProvider: EnterpriseToolOptionsProvider,
    internal val enterpriseToolConfigurationStepsFactory: EnterpriseToolConfigurationStepsFactory,
    internal val enterpriseRequiredPluginsManager: EnterpriseRequiredPluginsManager,
    internal val enterpriseVmOptionsChangesCalculator: EnterpriseVmOptionsChangesCalculator,
    internal val enterpriseDisabledPluginsChangesCalculator: EnterpriseDisabledPluginsChangesCalculator,
    private val launchRestrictionManager: LaunchRestrictionManager,
    private val toolManagerProvider: ToolManagerProvider,
    internal val idesMetrics: IDESMetrics,
) : UniversalToolConfigurator() {

    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        // The channel id is looked up from the installation directory. When no id is found, the
        // options are still applied, just without a launch block.
        val toolChannelId = toolManagerProvider.toolManager
            .tryFindChannelIdByInstallationPath(toolInstance.channel.installationDirectory)
        val reason = LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE
        return if (toolChannelId != null) {
            // The tool must not be launched while its enterprise settings are being applied
            launchRestrictionManager.prohibitLaunch(toolChannelId, reason)
            // The `finally` lifts the prohibition even when applying throws or the coroutine is
            // cancelled. Otherwise the tool would stay unlaunchable.
            try {
                applyEnterpriseOptions(toolInstance)
            } finally {
                launchRestrictionManager.allowLaunch(toolChannelId, reason)
            }
        } else {
            applyEnterpriseOptions(toolInstance)
        }
    }

    private suspend fun applyEnterpriseOptions(toolInstance: ToolInstance): ToolInstance {
        // Comparing with `true` means a channel with no enterprise extension (null) counts as
        // managed and goes on to be configured.
        if (toolInstance.channel.enterprise?.isUnmanaged == true) {
            Logger.info("Tool ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} is unmanaged, " +
                    "skipping TBE configuration")
            return toolInstance
        }

        val appType = toolInstance.tool.toolId
        if (WellKnownApplications.nonConfigurableByEnterprise.contains(appType)) {
            return toolInstance
        }

        // Both a loaded enterprise config and at least one enterprise account must exist. The
        // account itself is not used further; only its presence is checked.
        val config = enterpriseConfigManager.config.value
        val account = accountManager.enterprise.accounts.value.firstOrNull()
        if (config == null || account == null) {
            return toolInstance
        }

        val appTypeAndBuild = AppTypeAndBuild(appType, toolInstance.tool.buildNumber)
        // Options are requested for a single app type and build pair. A null response aborts
        // configuration and returns the instance unchanged.
        val toolOptions = enterpriseToolOptionsProvider.getToolOptions(listOf(appTypeAndBuild))
        if (toolOptions == null) {
            Logger.warn("Unable to apply TBE settings to ${
                toolInstance.channel.displayNameWithVersion(toolInstance.tool)
            } due to null options")
            return toolInstance
        }

        // If the response has no entry for this exact pair, a `ToolV2` built from just the app
        // type and build is used, so the steps below still run with its defaults.
        val option = toolOptions.toolOptions[appTypeAndBuild] ?: ToolV2(appTypeAndBuild.appType, appTypeAndBuild.build)
        Logger.info("The following TBE options=${option.buildDescription()} are ready to be applied to ${
            toolInstance.channel.displayNameWithVersion(toolInstance.tool)
        }")
        // The lambda is evaluated only when debug logging is enabled. Passing `false` logs the
        // untrimmed description.
        Logger.debug { "Options without trimming ${option.buildDescription(false)}" }

        val result = toolInstance.copy(
            channel = toolInstance.channel.let {
                // The extension is added only when none is present, so configuring the same tool
                // repeatedly does not stack duplicates.
                if (it.extensions.any { ex -> ex is EnterpriseChannelExtension }) it else {
                    it.copy(extensions = it.extensions + EnterpriseChannelExtension())
                }
            }
        )

        // Tools without the IntelliJ extension only get the restriction notification step
        if (result.ifNonVSCodeOrNull { result.tool.intellijExtension == null } == true) {
            // `ifNonVSCodeOrNull` yields null for VS Code tools, so only non-VS Code tools lacking
            // the IntelliJ extension reach this branch. They get at most the IDE-expiration
            // notification step.
            return EnterpriseMultistepToolConfigurator(
                listOfNotNull(option.notifications.ideExpiration?.let {
                    enterpriseToolConfigurationStepsFactory.createRestrictionNotificationConfigurationStep(it)
                }),
            ).reconfigure(result)
        }

        // The block's result, the reconfigured `ToolInstance`, is what gets returned. Its duration
        // is recorded under "enterprise_reconfigure".
        val reconfigureDuration = idesMetrics.measureDuration<ToolInstance>("enterprise_reconfigure") {
            // `coroutineScope` waits for both `async` children. If one fails, the other is
            // cancelled and the failure propagates out of `configure`.
            coroutineScope {
                val pluginsDeferred = async {
                    loadPlugins(this@EnterpriseToolConfigurator, result, option)
                }

                val vmOptionsDeferred = result.ifNonVSCodeOrNull {
                    async {
                        calculateVmOptionsChanges(this@EnterpriseToolConfigurator,
                            result, option, config)
                    }
                } ?: async { EnterpriseVmOptionsChangesCalculator.Result.MissingVmOptionsFile }

                // This runs on the current coroutine while the two deferred jobs proceed. The
                // loaded plugins are passed as `Unknown` because the running IDE's set isn't known
                // here.
                val disablePluginsChanges = enterpriseDisabledPluginsChangesCalculator.calculateChanges(
                    result,
                    option.disabledPlugins,
                    option.enabledPlugins,
                    LoadedPlugins.Unknown,
                    option.pluginRules
                )

                // Both results are awaited before any step is built, because the VM option and
                // required-plugin steps consume them.
                val vmOptionsChanges = vmOptionsDeferred.await()
                val plugins = pluginsDeferred.await()

                val vsCodeSteps = if (appType.isVSCodeType()) {
                    enterpriseToolConfigurationStepsFactory.createVsCodeConfigurationStep()
                } else {
                    null
                }

                // `listOfNotNull` drops absent steps. For VS Code, the notification and VM option
                // steps are null and the VS Code step is kept. For other tools, the reverse holds.
                // The disabled-plugin and required-plugin steps are always included.
                EnterpriseMultistepToolConfigurator(
                    listOfNotNull(
                        result.ifNonVSCodeOrNull {
                            option.notifications.ideExpiration?.let {
                                enterpriseToolConfigurationStepsFactory.createRestrictionNotificationConfigurationStep(it)
                            }
                        },
                        result.ifNonVSCodeOrNull {
                            enterpriseToolConfigurationStepsFactory
                                .createVmOptionsConfigurationStep(option.vmOptions, vmOptionsChanges)
                        },
                        enterpriseToolConfigurationStepsFactory.createDisabledPluginsConfigurationStep(
                            option.disabledPlugins,
                            disablePluginsChanges),
                        enterpriseToolConfigurationStepsFactory.createRequiredPluginsConfigurationStep(
                            option.enabledPlugins,
                            plugins
                        ),
                        vsCodeSteps
                    )
                ).reconfigure(result)
            }
        }
        return reconfigureDuration
    }
}

/**
 * Downloads the plugins the organisation requires for the tool; what the running IDE has loaded
 * isn't known yet at this point.
 */
private suspend fun loadPlugins(configurator: EnterpriseToolConfigurator, toolInstance: ToolInstance, option: ToolV2) =
    configurator.enterpriseRequiredPluginsManager.downloadPlugins(toolInstance, option.enabledPlugins, LoadedPlugins.Unknown)

/**
 * Diffs the organisation's VM options against the tool's current ones, using the enterprise
 * config's `configPath`.
 */
private suspend fun calculateVmOptionsChanges(configurator: EnterpriseToolConfigurator, toolInstance: ToolInstance, option: ToolV2, config: EnterpriseConfig) =
    configurator.enterpriseVmOptionsChangesCalculator.calculateChanges(toolInstance, option.vmOptions, config.configPath)
