/*
 * Undoes enterprise-specific tool state when the user leaves an Enterprise server or is signed
 * out, and sends the user back to onboarding when an admin-level config lacks a valid account. The
 * constructor launches three coroutines. One watches user-requested refreshes, one watches the
 * config becoming null, and one watches config and account together. The first two share
 * reconfigureTools. It removes enterprise extensions that can simply be dropped and schedules a
 * clearing reconfiguration for channels that still carry enterprise settings.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManager
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsCleaner
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogPresenter
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class EnterpriseOnAuthStateChangeSetup(
    applicationsRefresher: ApplicationsRefresher,
    enterpriseConfigManager: EnterpriseConfigManager,
    enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val enterpriseToolTerminatorFactory: EnterpriseToolTerminatorFactory,
    private val toolManager: ToolManager,
    private val enterpriseToolConfigurator: ToolReconfigurator,
    enterpriseCaches: List<EnterpriseCacheManager<*>>,
    enterprisePluginSubscriptionsCleaner: EnterprisePluginSubscriptionsCleaner,
    enterpriseLicenseLimitStatusManager: EnterpriseLicenseLimitStatusManager,
    toolboxVersionUpdateDialogPresenter: ToolboxVersionUpdateDialogPresenter,
    storageManager: StorageManager,
    coroutineScope: CoroutineScope,
) {

    init {

        // collectLatest cancels a still-running block when a newer user-requested refresh arrives.
        // Only the Refreshing status with a USER_REQUEST reason gets through.
        coroutineScope.launch {
            /**
             * Reconfigure all tools with EnterpriseExtensions if coming back from sign out state.
             */
            applicationsRefresher.status
                .mapNotNull { (it as? ApplicationsRefreshStatus.Refreshing)?.reason }
                .filter { it == ModelUpdateReason.USER_REQUEST }
                .collectLatest {
                    // The cleanup runs only when there is neither an enterprise config nor an
                    // active account, which is the signed-out state.
                    if (enterpriseConfigManager.config.value == null
                        && enterpriseAccountProvider.activeAccount.value == null
                    ) {
                        // Passing false leaves any pending configuration running; only scheduling
                        // of the clearing is added.
                        reconfigureTools(false)
                    }
                }
        }

        coroutineScope.launch {
            enterpriseConfigManager.config
                .filter { it == null }
                .collectLatest {
                    // Passing true cancels tools still in ConfigurationPending before their
                    // clearing is scheduled, so a queued enterprise configuration is not applied
                    // after leaving the server.
                    reconfigureTools(true)

                    Logger.info("Resetting license limit status after leaving Enterprise server")
                    enterpriseLicenseLimitStatusManager.updateLicenseLimitStatus(false)

                    Logger.info("Hiding version restriction dialog after leaving Enterprise server")
                    toolboxVersionUpdateDialogPresenter.hideDialog()

                    Logger.info("Removing TBE caches after leaving Enterprise server")
                    enterpriseCaches.forEach {
                        it.reset()
                    }

                    Logger.info("Removing TBE plugins subscriptions after leaving Enterprise server")
                    // Reads a snapshot of the model at this moment. Entries that do not convert to
                    // a tool instance are skipped.
                    toolManager.model.value.values
                        .mapNotNull { it.toToolInstanceOrNull() }
                        .forEach {
                            enterprisePluginSubscriptionsCleaner.removePluginSubscriptions(it)
                        }
                }
        }
        coroutineScope.launch {
            // combine emits again whenever either the config or the account changes, using the
            // latest value of the other.
            combine(enterpriseConfigManager.config, enterpriseAccountProvider.activeAccount) { enterpriseConfig, enterpriseAccount ->
                Logger.info("Check if redirect to OnBoarding is required:\n  Config: $enterpriseConfig\n  Account: $enterpriseAccount")
                // The anonymous object pairs both values. Its members stay typed inside this local
                // chain, so the filter below can read config and account.
                object {
                    val config = enterpriseConfig
                    val account = enterpriseAccount
                }
            }
                .filter {
                    // Redirect only when the config is admin-level, its auth is not overridden,
                    // and the account is missing or expired. For example, an admin config with an
                    // expired account resets onboarding to technical step 1 with
                    // technicalOnboardingFinished set to false.
                    it.config.isAdminLevelConfig() && !it.config.isOverriddenAuth()
                        && (it.account == null || it.account.expired)
                }
                .collect {
                    // Send the user back to the start of onboarding
                    storageManager.storage.update { tbStorage ->
                        tbStorage.copy(onboarding = tbStorage.onboarding.copy(currentTechnicalStep = 1, technicalOnboardingFinished = false))
                    }
                }
        }
    }

    private fun reconfigureTools(shouldCancelPendingConfiguration: Boolean) {
        // Pairs each model id with its converted instance. Only tools whose channel or tool
        // carries an enterprise extension are kept.
        toolManager.model.value
            .mapNotNull { (id, instance) -> instance.toToolInstanceOrNull()?.let { id to it } }
            .filter { (_, toolInstance) ->
                toolInstance.channel.enterprise != null || toolInstance.tool.enterpriseExtension != null
            }.forEach { (id, toolInstance) ->
                val enterpriseToolLabel = toolInstance.channel.displayNameWithVersion(toolInstance.tool)
                // The tool extension is removed only when it has a notification. The lambda's
                // toolInstance is the manager's current instance, not the snapshot above.
                toolInstance.tool.enterpriseExtension?.notification?.let {
                    Logger.info("Removing EnterpriseToolExtension extension for $enterpriseToolLabel")
                    toolManager.changeToolInstance(id) { toolInstance ->
                        toolInstance.copy(tool = toolInstance.tool.copy(
                                extensions = toolInstance.tool.extensions
                                    .filter { it !is EnterpriseToolExtension }
                        ))
                    }
                }
                toolInstance.channel.enterprise?.let {
                    // An empty channel extension holds no settings to undo, so it is just filtered
                    // out of the channel settings.
                    if (it.isEmpty()) {
                        Logger.info("Removing EnterpriseChannelExtension extension for $enterpriseToolLabel")
                        toolManager.changeChannelSettings(id) { channelSettings ->
                            channelSettings.copy(
                                    extensions = channelSettings.extensions
                                        .filter { it !is EnterpriseChannelExtension }
                            )
                        }
                    } else {
                        // The cancellation happens only on the config-null path and only for a
                        // channel whose state is currently ConfigurationPending.
                        if (shouldCancelPendingConfiguration &&
                            toolManager.channelState[id]?.value is ChannelState.ConfigurationPending
                        ) {
                            Logger.info("Cancelling pending configuration for $enterpriseToolLabel")
                            toolManager.cancel(id)
                        }
                        Logger.info("Scheduling enterprise settings cleaning for $enterpriseToolLabel")
                        // A non-empty extension changed the tool's VM options or plugins. A
                        // terminator built for Clearing is handed to the closed-tool
                        // reconfiguration together with the enterprise configurator.
                        enterpriseToolTerminatorFactory
                            .createToolTerminator(EnterpriseToolUpdates.Clearing)
                            .also {
                                toolManager.reconfigureClosed(id, it, enterpriseToolConfigurator)
                            }
                    }
                }
            }
    }

    /**
     * True when all four collections are null or empty. For example, null VM options with three
     * empty plugin lists gives true, while a single disabled plugin gives false.
     */
    private fun EnterpriseChannelExtension.isEmpty() = listOf<Collection<*>?>(
            enterpriseVmOptions,
            enterpriseDisabledPlugins,
            enterpriseNotDisabledPlugins,
            enterpriseInstalledPlugins,
    ).all { it.isNullOrEmpty() }
}
