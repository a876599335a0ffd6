/*
 * Derives the internal settings section's view state from two flows: the settings flow and whether
 * the active account of accountManager.jba is internal. It writes user edits back through
 * settingsManager.updateInternalSettings. Each change handler copies the internal settings with
 * one field replaced, and state then re-emits from the settings flow. Changes to the feed source,
 * feed path, feed URL or plugins source also start an applications list refresh on the injected
 * scope. The state computation can itself call onToolFeedSourceChange to replace a stored feed
 * source that is not allowed.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.MarketplaceInstance
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.settings.isStationMode
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.time.Duration

/**
 * accountManager is read only while state is built, so it is not kept as a field. coroutineScope
 * runs every coroutine started by the private launch helper, so those jobs live as long as that
 * scope.
 */
class LocalInternalSettingsViewModel(
    private val settingsManager: SettingsManager,
    private val applicationsRefresher: ApplicationsRefresher,
    private val statisticsManager: StatisticsManager,
    private val snackbarManager: SnackbarManager,
    accountManager: AccountManager,
    private val coroutineScope: CoroutineScope
) : SettingsViewModel.Internal {

    /**
     * Emits null whenever internal settings are disabled, which hides the whole section. The
     * account flag is false when there is no active account, because a null account maps to false
     * and not to null.
     */
    override val state: StateFlow<SettingsViewState.Internal?> =
        combineStates(settingsManager.settings, accountManager.jba.activeAccount.mapState { it?.isInternal == true }) { settings, isInternalJbAccount ->
            if (!settings.internal.enabled)
                return@combineStates null

            val internalSettings = settings.internal
            val devMode = settings.internal.isStationMode()

            // Decides whether the stored feed source is still allowed. PRODUCTION is always
            // allowed, STAGING only when the active account is internal, and FILE or URL only when
            // Build.allowChangingFeedSource is set. For example, if STAGING is stored and the
            // internal account signs out, the flag becomes false and the source falls back to
            // PRODUCTION.
            val feedSource = if (!when (internalSettings.toolFeedSource) {
                    ToolFeedSource.PRODUCTION -> true
                    ToolFeedSource.STAGING -> isInternalJbAccount
                    ToolFeedSource.FILE,
                    ToolFeedSource.URL,
                        -> Build.allowChangingFeedSource
                }
            ) {
                // fall back to production if the current setting is not allowed
                ToolFeedSource.PRODUCTION
            } else {
                // otherwise use the current setting (which may be PRODUCTION, STAGING, FILE or URL if allowed)
                internalSettings.toolFeedSource
            }

            // Writes the fallback back into settings, which makes the settings flow emit again. On
            // that second pass the stored value already equals feedSource, so this branch is
            // skipped and the loop stops after one correction. The call also starts an
            // applications list refresh.
            if (feedSource != internalSettings.toolFeedSource) {
                // sync settings and state data
                onToolFeedSourceChange(feedSource)
            }

            // Values gated elsewhere in this block: aiChatHotkey is exposed only in station mode,
            // and the feed path and URL are null unless the build allows changing the feed source.
            SettingsViewState.Internal(
                welcome = internalSettings.welcome,
                showHiddenTools = internalSettings.showHiddenTools,
                gateway = settings.internal.gateway,
                enableDevcontainersIntegration = settings.internal.enableDevcontainersIntegration,
                showAiChat = internalSettings.showAiChat,
                browserIntegration = internalSettings.browserIntegration,
                isStatisticsEnabled = settings.statistics.enabled,
                frameFreezeDetectEnabled = settings.internal.frameFreezeDetectEnabled,
                additionalLatency = settings.internal.additionalNetworkLatency,
                showBandwidthUsage = internalSettings.showBandwidthUsage,
                logTransportMetrics = internalSettings.logTransportMetrics,
                multiWindowMode = internalSettings.multiWindowMode,
                aiChatHotkey = if (devMode) internalSettings.aiChatHotkey else null,
                newEnvironmentFormBusyExtensionTime = internalSettings.newEnvironmentFormBusyExtensionTime,
                stagingAsFeedSourceAllowed = isInternalJbAccount,
                toolFeedSource = feedSource,
                toolFeedPath = if (Build.allowChangingFeedSource) internalSettings.toolFeedFilePath else null,
                toolFeedUrl = if (Build.allowChangingFeedSource) internalSettings.toolFeedUrl else null,
                advancedIDEDirectoryManagementEnabled = settings.internal.advancedIDEDirectoryManagementEnabled,
                enableLicenseUI = settings.internal.enableLicenseUI,
                useModernClientConnectionFlow = settings.internal.useModernClientConnectionFlow,
                useSymmetricalAnimatedBorderStyle = settings.internal.useSymmetricalAnimatedBorderStyle,
                pluginsSource = if (Build.allowChangingFeedSource && internalSettings.pluginsSource != null) {
                    // Matches the stored moniker against the known marketplace instances. An
                    // unknown moniker gives null, the same result as an unset value or a build
                    // that does not allow changing the source.
                    MarketplaceInstance.values.firstOrNull { it.moniker == internalSettings.pluginsSource }
                } else {
                    null
                },
                enableJbidesRdIntegration = settings.internal.enableJbidesRdIntegration,
            )
        }

    /**
     * Records only that the internal section was expanded, tagged with the UI element that
     * triggered it. Nothing in the settings changes.
     */
    override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.EXPAND_SECTION
            generator = eventGenerator
            section = FusEnums.SelfSettingsSection.INTERNAL
        }
    }

    /**
     * The plain handlers from here on do a read-modify-write of one field through
     * updateInternalSettings. None of them touches state directly; the UI sees the new value when
     * the settings flow emits again.
     */
    override fun onAnimatedBorderStyleChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(useSymmetricalAnimatedBorderStyle = value) }
    }

    override fun onAdditionalLatencyChange(value: Duration) {
        settingsManager.updateInternalSettings { it.copy(additionalNetworkLatency = value) }
    }

    override fun onWelcomeChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(welcome = value) }
    }

    override fun onBrowserIntegrationChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(browserIntegration = value) }
    }

    override fun onFrameFreezeDetectChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(frameFreezeDetectEnabled = value) }
    }

    override fun onShowHiddenToolsChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(showHiddenTools = value) }
    }

    override fun onGatewayIntegrationChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(gateway = value) }
    }

    override fun onDevcontainersIntegrationChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(enableDevcontainersIntegration = value) }
    }

    override fun onShowBandwidthUsageChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(showBandwidthUsage = value) }
    }

    override fun onLogTransportMetricsChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(logTransportMetrics = value) }
    }

    override fun onAdvancedIDEDirectoryManagementChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(advancedIDEDirectoryManagementEnabled = value) }
    }

    override fun onEnableLicenseUIChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(enableLicenseUI = value) }
    }

    override fun onUseModernClientConnectionFlowChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(useModernClientConnectionFlow = value) }
    }

    override fun onAiChatHotkeyChange(value: String) {
        settingsManager.updateInternalSettings { it.copy(aiChatHotkey = value) }
    }

    /**
     * The settings update is issued before the refresh is launched. The refresh runs
     * asynchronously, so this method returns without waiting for the applications list. This
     * handler is also called from inside the state computation, not only from the UI.
     */
    override fun onToolFeedSourceChange(value: ToolFeedSource) {
        settingsManager.updateInternalSettings { it.copy(toolFeedSource = value) }
        launch { applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST) }
    }

    /**
     * Same order as the feed source handler: store the new path, then start a refresh. The path is
     * stored even when the build disallows changing the feed source; state simply does not expose
     * it.
     */
    override fun onToolFeedPathChange(value: String) {
        settingsManager.updateInternalSettings { it.copy(toolFeedFilePath = value) }
        launch { applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST) }
    }

    override fun onToolFeedUrlChange(value: String) {
        settingsManager.updateInternalSettings { it.copy(toolFeedUrl = value) }
        launch { applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST) }
    }

    /**
     * Stores only the moniker string. state later resolves that moniker back to a
     * MarketplaceInstance.
     */
    override fun onPluginsSourceChange(value: MarketplaceInstance) {
        settingsManager.updateInternalSettings { it.copy(pluginsSource = value.moniker) }
        launch { applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST) }
    }

    /**
     * The exception is thrown inside a launched coroutine. It therefore goes to coroutineScope's
     * exception handling, not to the caller, and this method returns normally.
     */
    override fun throwException() {
        launch {
            throw Exception("Hello there!")
        }
    }

    /**
     * Runs in the background, so the caller does not wait for the event log to open.
     */
    override fun showUnsentStatistics() {
        launch {
            statisticsManager.openEventLog()
        }
    }

    /**
     * The snackbar is shown only after forcedDumpJBAnalytics completes. If the dump throws, the
     * coroutine ends and no snackbar appears.
     */
    override fun forceSubmitStatistics() {
        launch {
            statisticsManager.forcedDumpJBAnalytics()
            snackbarManager.showSnackbar(snackbarManager.statisticsWasSent())
        }
    }

    override fun onNewEnvironmentFormBusyExtensionTimeChange(value: Duration) {
        settingsManager.updateInternalSettings { it.copy(newEnvironmentFormBusyExtensionTime = value) }
    }

    override fun onEnableJbidesRdIntegration(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(enableJbidesRdIntegration = value) }
    }

    /**
     * Every coroutine in this class goes through this helper, so all of them run in the injected
     * scope and none uses a scope of its own.
     */
    private fun launch(block: suspend CoroutineScope.() -> Unit) {
        coroutineScope.launch(block = block)
    }
}
