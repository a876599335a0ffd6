/*
 * Runs test-access commands against the running Toolbox services and turns each TbeAccessCommand
 * into a TbeAccessCommandResult. execute wraps the dispatch in a catch-all, so any throwable from
 * a handler is logged and returned as Failed instead of escaping. executeCommand routes each
 * command to a private handler, or hands remote-dev commands to RemoteDevCommandExecutor. Many
 * handlers start an operation on ToolManager, AccountManager, ApplicationsRefresher or
 * SettingsManager and then suspend on the matching state flow until it reaches a final state, so
 * the result reflects the finished work. Local IDEs are found in the tool manager's model map,
 * keyed by ChannelId, by comparing the tool id string with IdeId.value.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.EuaConfig
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessStateDto
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.enterprise.isAdminLevelConfig
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.readable
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toRemote
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.JavaPreferences
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialog
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogProvider
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.Onboarding
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.tbe.test.access.api.AccountData
import com.jetbrains.toolbox.tbe.test.access.api.Connection
import com.jetbrains.toolbox.tbe.test.access.api.EnterpriseAccount
import com.jetbrains.toolbox.tbe.test.access.api.GlobalState
import com.jetbrains.toolbox.tbe.test.access.api.Ide
import com.jetbrains.toolbox.tbe.test.access.api.IdeId
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommand
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult.Bool
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult.Failed
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult.LocalToolInfo
import com.jetbrains.toolbox.tbe.test.access.api.VersionInfo
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.UpdateFilter
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.yield
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.tinylog.kotlin.Logger

// Services are resolved lazily through Koin on first access.
class TbeTestCommandExecutor : KoinComponent {
    private val endUserAgreementManager by inject<EndUserAgreementManager>()
    private val storageManager by inject<StorageManager>()
    private val availableToolProvider by inject<AvailableToolProvider>()
    private val toolManager by inject<ToolManager>()
    private val accountManager by inject<AccountManager>()
    /**
     * enterpriseConfigManager below resolves the same type; executeJoinTBE and executeAwaitJoinTBE
     * read this one, and executeLeaveTbe calls leaveOrganization on the other.
     */
    private val configManager by inject<EnterpriseConfigManager>()
    private val invitationManager by inject<EnterpriseInvitationManager>()
    private val urlHandler by inject<UrlHandler>()
    /**
     * Read by executeGetAppState and by the inline awaitUIState helper, which waits on its state
     * flow.
     */
    internal val uiGlobalState by inject<UIGlobalState>()
    private val windowManager by inject<WindowManager>()
    private val toolLauncher : ToolLauncher by inject<ToolLauncher>()
    private val enterpriseConfigManager by inject<EnterpriseConfigManager>()
    private val applicationsRefresher by inject<ApplicationsRefresher>()
    private val exitTrigger by inject<ExitTrigger>()
    private val remoteDevCommandExecutor by inject<RemoteDevCommandExecutor>()
    private val versionUpdateDialogProvider by inject<ToolboxVersionUpdateDialogProvider>()
    private val testJetBrainsProtocolHandler by inject<TestJetBrainsProtocolHandler>()
    private val intellijDirsPathResolver by inject<IntellijDirectoriesPathResolver>()
    private val toolRunningStatusChecker by inject<ToolRunningStatusChecker>()
    private val discoveryService by inject<DiscoveryService>()
    private val connectionTracker by inject<ClientConnectionTracker>()
    private val settingsManager by inject<SettingsManager>()
    private val diskUsageManager by inject<DiskUsageManager>()
    private val licenseAgreementManager by inject<LicenseAgreementManager>()
    private val pluginManager by inject<PluginManager>()

    /**
     * As a KoinComponent, this class can resolve its collaborators through Koin without taking them as
     * constructor parameters.
     */
    // Runs a single command; any failure is logged and reported as a Failed result.
    suspend fun execute(command: TbeAccessCommand): TbeAccessCommandResult {
        Logger.debug("execute command: $command")
        return try {
            // Every handler runs inside this try, so exceptions thrown deep inside them, such as
            // from checkNotNull, first() on an empty list or !!, all end up in the catch below.
            executeCommand(command)
        } catch (t: Throwable) {
            Logger.warn(t, "failed to execute command")
            // A throwable with no message is reported with the generic text "failed to execute".
            TbeAccessCommandResult.Failed(t.message ?: "failed to execute")
        }
    }

    /**
     * The when is an expression with no else branch, so each new command type needs its own branch
     * here before this compiles.
     */
    private suspend fun executeCommand(command: TbeAccessCommand): TbeAccessCommandResult =
        when (command) {
            // Touches no service, so an Ok only shows that commands reach this executor.
            TbeAccessCommand.Healthcheck -> TbeAccessCommandResult.Ok

            TbeAccessCommand.CompleteTechnicalOnboarding -> executeCompleteTechnicalOnboarding()

            TbeAccessCommand.ListIdes -> executeListIdes()

            is TbeAccessCommand.ListIdeVersions -> executeListIdeVersions(command.id)

            TbeAccessCommand.ListInstalledIdes -> executeListInstalledIdes()

            TbeAccessCommand.JoinTBE -> executeJoinTBE()

            TbeAccessCommand.AwaitJoinTBE -> executeAwaitJoinTBE()

            is TbeAccessCommand.InstallIde -> executeInstallIde(command.id, command.version)

            TbeAccessCommand.CheckIfJoinedTBE -> executeCheckIfJoinedTBE()

            is TbeAccessCommand.RunIde -> executeRunIde(command.id)

            is TbeAccessCommand.UninstallIde -> executeUninstallIde(command.id)

            TbeAccessCommand.LeaveTbe -> executeLeaveTbe()

            is TbeAccessCommand.CheckIfUpdateAvailable -> executeCheckIfUpdateAvailable(command.id)

            is TbeAccessCommand.Update -> executeUpdate(command.id)

            is TbeAccessCommand.ChangeIdeUpdateQuality -> executeChangeIdeUpdateQuality(command)

            is TbeAccessCommand.CheckIfDowngradeAvailable -> executeCheckIfDowngradeAvailable(command.id)

            is TbeAccessCommand.Downgrade -> executeDowngrade(command.id)

            TbeAccessCommand.CheckForUpdates -> executeCheckForUpdates()

            is TbeAccessCommand.ResetSettings -> executeResetSettings(command.id)

            TbeAccessCommand.GetAppState -> executeGetAppState()

            // The handler returns Nothing, so this branch produces no result value.
            TbeAccessCommand.ExitToolbox -> executeExitToolbox()

            TbeAccessCommand.CheckIfToolboxVersionRestricted -> executeCheckIfToolboxVersionRestricted()

            is TbeAccessCommand.GetInstalledIdeInfo -> findLocalToolInfo(command.id)

            is TbeAccessCommand.Login -> executeLogin(command.accountData)

            TbeAccessCommand.Logout -> executeLogout()

            is TbeAccessCommand.AuthorizeOnAgent -> remoteDevCommandExecutor
                .authorizeOnAgent(command.connection, command.accountData)

            is TbeAccessCommand.InstallRemoteIde -> remoteDevCommandExecutor
                .installRemoteTool(command.connection, command.ideId)

            is TbeAccessCommand.RunIdeInRemoteDev -> remoteDevCommandExecutor
                .runIdeInRemoteDevMode(command.connection, command.ideId, command.projectPath)

            is TbeAccessCommand.CreateRemoteSshEnvironment -> remoteDevCommandExecutor
                .createEnvironment(command.connection)

            is TbeAccessCommand.CollectRemoteLogs -> remoteDevCommandExecutor
                .collectLogs(command.connection, command.backendChannelId)

            TbeAccessCommand.ShowWindow -> executeShowWindow()

            TbeAccessCommand.HideWindow -> executeHideWindow()

            TbeAccessCommand.GetHandledUrls -> executeGetHandledUrls()

            is TbeAccessCommand.IsLocalToolRunning -> executeIsLocalToolRunning(command.id)

            is TbeAccessCommand.IsRemoteToolRunning -> executeIsRemoteToolRunning(command.connection, command.id)

            is TbeAccessCommand.UpdateToolbox -> executeToolboxUpdate(command.feedSource, command.feedUrl, command.updateFilter)

            TbeAccessCommand.GetToolboxInfo -> executeGetToolboxInfo()

            is TbeAccessCommand.GetUserPreferences -> executeGetUserPreferences(command.path, command.key)

            TbeAccessCommand.GetUserAgreementConfig -> executeGetUserAgreementConfig()

            TbeAccessCommand.GetUserAgreement -> executeGetUserAgreementInfo()

            is TbeAccessCommand.UpdateUserAgreement -> executeUpdateUserAgreement(command.agreement)

            is TbeAccessCommand.EnableStatistics -> executeEnableStatistics(command.enabled)

            is TbeAccessCommand.CleanUpDownloadCache -> cleanUpDownloadCache(command.force)

            is TbeAccessCommand.GetDownloadCacheSize -> getDownloadCacheSize()

            is TbeAccessCommand.GetInstalledPlugins -> executeGetInstalledPlugins()
        }

    /**
     * Waits for the plugin manager's first load so the snapshot does not come from a plugin map
     * that has not loaded yet.
     */
    private suspend fun executeGetInstalledPlugins(): TbeAccessCommandResult {
        pluginManager.awaitInitialLoading()
        // Only the values of the installed-plugins map are reported, each as its readable form;
        // the map keys are dropped.
        return TbeAccessCommandResult.ListOfStrings(pluginManager.alreadyInstalledPlugins.value.values.map { it.readable })
    }

    private fun executeGetHandledUrls(): TbeAccessCommandResult {
        // Reports the links the test protocol handler has recorded so far, each turned into its
        // string form.
        return TbeAccessCommandResult.ListOfStrings(testJetBrainsProtocolHandler.getArrivedLinks().map { it.toString() })
    }

    private fun executeCompleteTechnicalOnboarding(): TbeAccessCommandResult {
        // The update helper rewrites the storage value with a copy in which only the onboarding
        // field is changed.
        storageManager.storage.update { it.copy(onboarding = Onboarding.Finished) }
        return TbeAccessCommandResult.Ok
    }

    private fun executeGetUserAgreementInfo(): TbeAccessCommandResult {
        // Only the acceptance state is reported.
        return TbeAccessCommandResult.EndUserAgreement(
            accepted = endUserAgreementManager.accepted,
            lastAccepted = BuildNumber(endUserAgreementManager.lastAccepted),
        )
    }

    /**
     * Works as a partial update: a null accepted or lastAccepted leaves the manager's current
     * value as it is.
     */
    private fun executeUpdateUserAgreement(agreementUpdate: TbeAccessCommandResult.EndUserAgreement): TbeAccessCommandResult {
        agreementUpdate.accepted?.let {
            endUserAgreementManager.accepted = it
        }

        agreementUpdate.lastAccepted?.let {
            endUserAgreementManager.lastAccepted = it.toString()
        }

        return TbeAccessCommandResult.Ok
    }

    /**
     * Runs only on a machine with no enterprise config and no active enterprise account. It then
     * waits for the UI to show a candidate enterprise config, validates and accepts that config,
     * and opens the login URL. It does not wait for login to finish; executeAwaitJoinTBE does
     * that.
     */
    suspend fun executeJoinTBE(): TbeAccessCommandResult {
        val enterpriseConfig = configManager.config.value
        // The admin-level check runs first so that an admin config gets its own message instead of
        // the generic "already exists" one below.
        if (enterpriseConfig.isAdminLevelConfig()) {
            return TbeAccessCommandResult.Failed("Admin machine config exists in the file system.")
        }

        if (enterpriseConfig != null) {
            return TbeAccessCommandResult.Failed("Machine config already exists for serverUrl=${configManager.config.value?.machineConfig?.tbeServerUrl}")
        }

        val enterpriseAccountProvider = accountManager.enterprise
        if (enterpriseAccountProvider.activeAccount.value != null) {
            return TbeAccessCommandResult.Failed("Enterprise account already exists.")
        }

        // Suspends with no timeout until the UI state becomes CandidateEnterpriseConfig, so
        // something else must bring the app into that state for this call to go on.
        val uiState = awaitUIState<UIModalState.CandidateEnterpriseConfig>()

        val configUrl = uiState.configUrl
        // A config that cannot be read or validated stops the join before anything is accepted or
        // marked done.
        val machineConfig = invitationManager.readAndValidate(configUrl)
            ?: return TbeAccessCommandResult.Failed("Cannot read and validate machine config from $configUrl")

        // The config is accepted before the invitation is marked done, and login starts only after
        // both.
        configManager.acceptConfigFromLink(machineConfig)
        invitationManager.done()

        // initiateLogin returns the value that apply passes on to the URL handler to open.
        enterpriseAccountProvider.initiateLogin(machineConfig.config).apply {
            urlHandler.openUrl(this)
        }

        return TbeAccessCommandResult.Ok
    }

    /**
     * Completes a join started by executeJoinTBE: it needs an existing config, then waits for an
     * active enterprise account and then for the applications refresh to settle.
     */
    private suspend fun executeAwaitJoinTBE(): TbeAccessCommandResult {
        if (configManager.config.value == null) {
            return TbeAccessCommandResult.Failed("Machine config does not exist.")
        }

        val enterpriseAccountProvider = accountManager.enterprise
        // Suspends until an active enterprise account appears; it has no timeout.
        enterpriseAccountProvider.activeAccount.filterNotNull().first()
        // Wait until the applications refresh has finished
        val finalStatus = applicationsRefresher.status.first { it !is ApplicationsRefreshStatus.Refreshing }
        if (finalStatus is ApplicationsRefreshStatus.Failed) {
            return TbeAccessCommandResult.Failed("Refresh failed with ${finalStatus.error}.")
        } else {
            return TbeAccessCommandResult.Ok
        }
    }

    /**
     * Failed here means a restriction is present: only an UnsupportedVersion dialog counts, and
     * any other dialog value, or none, gives Ok.
     */
    private fun executeCheckIfToolboxVersionRestricted(): TbeAccessCommandResult {
        val dialog = versionUpdateDialogProvider.dialog.value
        if (dialog is ToolboxVersionUpdateDialog.UnsupportedVersion) {
            return TbeAccessCommandResult.Failed("Version dialog is not empty.")
        } else {
            return TbeAccessCommandResult.Ok
        }
    }

    /**
     * Lists every available tool, using its applicationType value as the id and leaving the third
     * Ide field null.
     */
    private fun executeListIdes(): TbeAccessCommandResult {
        return TbeAccessCommandResult.AvailableIdes(
            availableToolProvider.state.value.tools.values.map {
                Ide(
                    IdeId(it.tool.applicationType.value),
                    it.tool.name,
                    null
                )
            }.also { Logger.debug("listIdes: ${it.joinToString()}") }
        )
    }

    private fun executeListIdeVersions(id: IdeId): TbeAccessCommandResult {
        Logger.debug("list versions: $id")
        val availableTools = availableToolProvider.state.value.tools.values
        // Matches on applicationType, the same key that executeListIdes reports, so ids from that
        // list can be passed back here.
        val toolWithVersions = availableTools
            .find { it.tool.applicationType.value == id.value }
            ?: run {
                // The warning lists all known ids so a wrong id in a test can be seen in the log.
                Logger.warn("ide $id not found. Available ides: ${availableTools.map { it.tool.applicationType.value }}")
                return TbeAccessCommandResult.Failed(id.notFound())
            }

        // Each version is reported with its name plus the name and order of its quality.
        return TbeAccessCommandResult.IdeVersions(
            toolWithVersions.versions.map {
                VersionInfo(
                    it.version.name,
                    it.version.quality.name,
                    it.version.quality.order
                )
            }.also { Logger.debug("list versions: $id = $it") }
        )
    }

    /**
     * Only channels whose model state is Idle are listed; channels in any other state are left
     * out.
     */
    private fun executeListInstalledIdes(): TbeAccessCommandResult {
        return toolManager.model.value.entries.mapNotNull {
            val channelState = it.value
            if (channelState is ChannelState.Idle) {
                val tool = channelState.tool
                Ide(IdeId(tool.toolId.value), tool.toolName, null)
            } else {
                null
            }
        }.let { TbeAccessCommandResult.InstalledIdes(it) }
    }

    private  suspend fun executeInstallIde(id: IdeId, version: String?): TbeAccessCommandResult {
        Logger.debug("install: $id version $version")
        
        val toolWithVersion = availableToolProvider.state.value.tools.values
            .firstOrNull { it.tool.applicationType.value == id.value }

        // With no version given, the stable build is used; otherwise the newest build with exactly
        // that version name, found by latestBuildForVersion.
        val toolBuild = if (version == null) {
            toolWithVersion?.stableToolBuild
        } else {
            toolWithVersion?.let {
                it.latestBuildForVersion(version)
            }
        }

        // One message covers both an unknown IDE and a version it does not have.
        if (toolBuild == null) {
            Logger.warn("ide $id or build for version $version not found")
            return TbeAccessCommandResult.Failed(id.notFound())
        }
        Logger.debug("install build: $toolBuild")

        Logger.debug("Checking if tools has license agreement")
        // The tool's license agreement, if it has one, is accepted here so the install can go
        // ahead without the user.
        toolWithVersion?.tool?.licenseAgreement?.let {
            Logger.debug("License agreement found")
            licenseAgreementManager.acceptLicenseAgreement(it)
        }

        val channelId = toolManager.install(toolBuild)

        // here we are waiting to be done with installing
        val channelState = toolManager.state[channelId]
            ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
        // Waits for the first state that is either Uninstalled or Idle; Idle counts as a
        // successful install and Uninstalled as a failed one.
        val isInstalled = channelState
            .filter { it is ChannelState.Uninstalled || it is ChannelState.Idle }
            .map { it is ChannelState.Idle }
            .first()
        return when (isInstalled) {
            true -> TbeAccessCommandResult.Ok
            false -> TbeAccessCommandResult.Failed("Can't install ${id}.")
        }
    }

    /**
     * Returns Ok exactly when the enterprise auth state is null; any non-null auth state is put
     * into the Failed message.
     */
    private fun executeCheckIfJoinedTBE(): TbeAccessCommandResult {
        val joinTbeAuthState = accountManager.enterprise.authState.value
        return if (joinTbeAuthState == null) {
            TbeAccessCommandResult.Ok
        } else {
            TbeAccessCommandResult.Failed("authState=$joinTbeAuthState")
        }
    }

    private suspend fun executeRunIde(id: IdeId): TbeAccessCommandResult {
        // The match is on tool id only; the channel's state is not checked before launch.
        val channelId =  toolManager.findInstalledIde(id)?.key
        return if (channelId == null) {
            TbeAccessCommandResult.Failed(id.notFound())
        } else {
            // Waits for the launch itself to complete, not for the IDE to exit.
            toolLauncher.launchTool(channelId).await()
            TbeAccessCommandResult.Ok
        }
    }

    private suspend fun executeUninstallIde(id: IdeId): TbeAccessCommandResult {
        // Finds the first model entry with a matching tool id, in whatever state it is in.
        val installed =  toolManager.findInstalledIde(id)
        if (installed != null) {
            val channelId = installed.key
            val channelState = toolManager.state[channelId]
                ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
            val isUninstalled = coroutineScope {
                // start listening before uninstalling so the final state is not missed
                val deferred = async(start = CoroutineStart.UNDISPATCHED) {
                    channelState.drop(1).first { it is ChannelState.Uninstalled || it is ChannelState.Idle }
                }
                toolManager.uninstall(channelId)
                // Ending in Uninstalled gives Ok; returning to Idle means the uninstall did not
                // happen.
                deferred.await() is ChannelState.Uninstalled
            }
            return when (isUninstalled) {
                true -> TbeAccessCommandResult.Ok
                false -> TbeAccessCommandResult.Failed("Can't uninstall ${id}.")
            }
        } else {
            return TbeAccessCommandResult.Failed(id.notFound())
        }
    }

    private suspend fun executeLeaveTbe(): TbeAccessCommandResult {
        // Logs out each enterprise account in a snapshot of the current list, then leaves the
        // organization.
        accountManager.enterprise.accounts.value.forEach {
            accountManager.enterprise.logout(it.id)
        }
        enterpriseConfigManager.leaveOrganization()
        // Suspends until the enterprise account list is empty, so callers such as executeLogout go
        // on only after the accounts are gone.
        accountManager.enterprise.accounts.filter { it.isEmpty() }.first()
        // give other coroutines a chance to run before returning
        yield()
        return TbeAccessCommandResult.Ok
    }

    private suspend fun executeCheckIfUpdateAvailable(id: IdeId): TbeAccessCommandResult {
        val channelId = findChannelInfo(id)?.id

        val channelState = toolManager.state[channelId]
            ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
        // Waits for the channel to become Idle, because update options are read only from the Idle
        // state.
        val idleState = channelState.filterIsInstance<ChannelState.Idle>().first()

        return if (idleState.changeOptions.update != null) {
            TbeAccessCommandResult.Ok
        } else {
            TbeAccessCommandResult.Failed("no update for $id")
        }
    }

    // Pairs a channel state with the id of its channel.
    private class ChannelStateWithId(val id: ChannelId, val state: ChannelState)


    /**
     * Perform update operation and waits for an update to proceed.
     */
    private suspend fun executeUpdate(id: IdeId): TbeAccessCommandResult {
        val channelInfo = findChannelInfo(id)
        /**
         * The expected target comes from the update option in the current model state; without
         * one, no update is started.
         */
        val changeOptions = channelInfo?.state?.changeOptions?.update ?: return TbeAccessCommandResult.Failed("no update for $id")
        toolManager.update(channelInfo.id)
        val channelState = toolManager.state[channelInfo.id] ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
        /**
         * After update is called, dropWhile skips Idle states until a non-Idle one appears, and
         * filter then waits for the next Idle. For example, Idle at build A, then busy, then Idle
         * at B: B is compared with the target build id.
         */
        return channelState
            // skips the states from before the update started
            .dropWhile { it is ChannelState.Idle }
            .filter { it is ChannelState.Idle }
            .first()
            .let {
                // Success means the new Idle state's build number equals the build id from the
                // update option taken before the update.
                if (it.tool.buildNumber == changeOptions.build.build.id) TbeAccessCommandResult.Ok else TbeAccessCommandResult.Failed("Can't update $id.")
            }
    }

    /**
     * Only writes the channel's updateFilter; it does not wait for any state change or update
     * check.
     */
    private fun executeChangeIdeUpdateQuality(update: TbeAccessCommand.ChangeIdeUpdateQuality): TbeAccessCommandResult {
        val channelInfo = findChannelInfo(update.id) ?: return TbeAccessCommandResult.Failed("can't find ${update.id}")
        toolManager.changeChannelSettings(channelInfo.id) {
            it.copy(updateFilter = update.quality)
        }
        return TbeAccessCommandResult.Ok
    }

    /**
     * Checks whether a downgrade is available once the channel is idle
     */
    private suspend fun executeCheckIfDowngradeAvailable(id: IdeId): TbeAccessCommandResult {
        val channelInfo = findChannelInfo(id)
        // A missing channel state is reported as Failed instead of waiting.
        val channelState = toolManager.state[channelInfo?.id] ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
        return channelState
            // waits until the channel is idle
            .filterIsInstance<ChannelState.Idle>()
            .first()
            .let {
                when (it.changeOptions.downgrade) {
                    null -> TbeAccessCommandResult.Failed("no downgrade for $id")
                    else -> TbeAccessCommandResult.Ok
                }
            }
    }

    /**
     * Performs downgrade and waits for it to finish
     */
    private suspend fun executeDowngrade(id: IdeId): TbeAccessCommandResult {
        val channelInfo = findChannelInfo(id)
        // The target build comes from the downgrade option in the current model state; without
        // one, nothing is started.
        val changeOptions = channelInfo?.state?.changeOptions?.downgrade ?: return TbeAccessCommandResult.Failed("no downgrade for $id")
        toolManager.downgrade(channelInfo.id)
        val channelState = toolManager.state[channelInfo.id] ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
        return channelState
            // skips the states from before the downgrade started
            .dropWhile { it is ChannelState.Idle }
            .filter { it is ChannelState.Idle }
            .first()
            .let {
                // Same check as in executeUpdate: the Idle state after the downgrade must carry
                // the downgrade option's build id.
                if (it.tool.buildNumber == changeOptions.build.build.id) TbeAccessCommandResult.Ok else TbeAccessCommandResult.Failed("Can't downgrade $id.")
            }
    }

    private suspend fun executeCheckForUpdates(): TbeAccessCommandResult {
        Logger.info("Checking for updates ...")
        // The refresh is only scheduled here, so the status flow may still show the result of an
        // earlier refresh.
        applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
        return applicationsRefresher.status
            // skips the status from before the refresh started
            .dropWhile { it.isFinished }
            .filter { it.isFinished }
            .first()
            .also { Logger.info("Check for updates is completed") }
            .let {
                // Only FinishedSuccessfully gives Ok; a Failed status gives the generic failure
                // message.
                if (it is ApplicationsRefreshStatus.FinishedSuccessfully) TbeAccessCommandResult.Ok else TbeAccessCommandResult.Failed(
                    "Refresh has failed."
                )
            }
    }

    private suspend fun executeResetSettings(id: IdeId): TbeAccessCommandResult {
        // The channel is matched on tool id through findChannelInfo before the reset.
        val channelInfo = findChannelInfo(id) ?: return TbeAccessCommandResult.Failed("can't find $id")
        toolManager.resetSettings(channelInfo.id)
        val channelState = toolManager.state[channelInfo.id] ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
        // The final Idle state itself is not checked; reaching Idle again after a non-Idle state
        // is taken as the end of the reset.
        channelState
            // skips the states from before the reset started
            .dropWhile { it is ChannelState.Idle }
            .filter { it is ChannelState.Idle }
            .first()
        return TbeAccessCommandResult.Ok
    }

    private fun executeGetAppState(): TbeAccessCommandResult {
        // UI modal states other than Normal and CandidateEnterpriseConfig are reported by their
        // Java class name.
        return TbeAccessCommandResult.AppState(
            globalState = when (val state = uiGlobalState.state.value) {
                is UIModalState.Normal -> GlobalState.Normal
                is UIModalState.CandidateEnterpriseConfig -> GlobalState.CandidateEnterpriseConfig
                else -> GlobalState.Other(state.javaClass.name)
            },
            activeAccount = accountManager.enterprise.activeAccount.value?.let {
                EnterpriseAccount(
                    it.fullName,
                    it.email,
                    it.tbeServerUrl
                )
            }
        )
    }

    private suspend fun executeExitToolbox(): Nothing {
        // exit has type Nothing, so this call never returns normally and no result is sent back.
        exitTrigger.exit("Exit is triggered via API")
    }

    private suspend fun findLocalToolInfo(ideId: IdeId): TbeAccessCommandResult {
        // Looks up the channel by tool id, then reads its entry from the model again by channel
        // id.
        val info = findChannelInfo(ideId) ?: return Failed("can't find $ideId")
        val channelState = toolManager.model.value[info.id]
            ?: return Failed("Couldn't find meta for ${info.id}")
        val tool = channelState.tool
        // Tools that are not InstalledTool have no local paths to report, so they are refused.
        if (tool !is InstalledTool) {
            return Failed("Tool in ${info.id} is not installed yet")
        }

        val toolInstance = ToolInstance(channelState.channel, tool)
        val installPath = channelState.channel.installationDirectory
        // The config directory and vmoptions paths can be null, and are then reported as null; the
        // install path is always given as an absolute path.
        val configPath = intellijDirsPathResolver.resolveConfigurationDirectoryPath(toolInstance)
        val vmPath = toolInstance.vmoptionsPath

        return LocalToolInfo(vmPath?.toFile()?.absolutePath,
                             configPath?.toString(),
                             installPath.toFile().absolutePath,
                             tool.buildNumber.toString()
        )
    }

    private suspend fun executeLogin(accountData: AccountData): TbeAccessCommandResult.Ok {
        // The credentials built by AccountProvider are passed to the JBA account provider, which
        // handles them like a finished sign-in.
        AccountProvider.provideAccount(accountData.jbaLogin, accountData.password, accountData.jbaLogin,
                                       accountData.email).let {
            accountManager.jba.handleCredentials(it.account, it.authorization)
        }
        return TbeAccessCommandResult.Ok
    }

    private suspend fun executeLogout(): TbeAccessCommandResult {
        // Logs out each JBA account in the current snapshot, one by one.
        accountManager.jba.accounts.value.forEach { account ->
            accountManager.jba.logout(account.id)
        }
        // Wait until the logged-out accounts are gone from the account list
        val accountFilterFlow = accountManager.jba.accounts.filter { it.isEmpty() }
        // Suspends until the JBA account list is empty; it has no timeout.
        accountFilterFlow.first()

        // Logout also logs out all enterprise accounts and leaves the organization, through
        // executeLeaveTbe.
        executeLeaveTbe()

        return TbeAccessCommandResult.Ok
    }

    private suspend fun executeShowWindow(): TbeAccessCommandResult {
        windowManager.showWindow()
        return TbeAccessCommandResult.Ok
    }

    private suspend fun executeHideWindow(): TbeAccessCommandResult {
        windowManager.hideWindow()
        return TbeAccessCommandResult.Ok
    }



    /**
     * Returns the first model entry whose tool id equals the IdeId value, paired with its channel
     * id, or null when none matches.
     */
    private fun findChannelInfo(id: IdeId): ChannelStateWithId? {
        return toolManager.model.value.toList().firstNotNullOfOrNull { (channelId, state) ->
            if (state.tool.toolId.value == id.value) {
                ChannelStateWithId(channelId, state)
            } else null
        }
    }

    private fun IdeId.notFound() = "can't find IDE with id $value"

    /**
     * Only FinishedSuccessfully and Failed count as finished; Refreshing and any other status
     * count as still running.
     */
    private val ApplicationsRefreshStatus.isFinished: Boolean
        get() = this is ApplicationsRefreshStatus.FinishedSuccessfully || this is ApplicationsRefreshStatus.Failed

    // Suspends until the UI shows a modal state of type T.
    private suspend inline fun <reified T : UIModalState> awaitUIState(): T = uiGlobalState.state.filterIsInstance<T>().first()

    /**
     * Same match as findChannelInfo, but it returns the raw map entry and ignores the channel's
     * state.
     */
    private fun ToolManager.findInstalledIde(id: IdeId): Map.Entry<ChannelId, ChannelState>? {
        return model.value.entries.firstOrNull { (_, state) ->
            state.tool.toolId.value == id.value
        }
    }

    public fun ToolWithVersions.latestBuildForVersion(versionName: String): ToolBuild? {
        // Among versions with exactly this name, picks the one whose latest build has the largest
        // id, so when several entries share a name, the newest build wins.
        val build = versions.filter { it.version.name == versionName }.maxByOrNull { it.latestBuild.id }

        // The build is put together from the tool, the chosen version and that version's latest
        // build.
        if (build != null) return ToolBuild(tool, build.version, build.latestBuild)

        return null
    }

    private fun executeIsLocalToolRunning(ideId: IdeId): TbeAccessCommandResult {

        // Found the same way as in findLocalToolInfo, and only installed tools can be checked.
        val info = findChannelInfo(ideId) ?: return Failed("Can't find local $ideId")
        val channelState =
            toolManager.model.value[info.id] ?: return Failed("Couldn't find meta for ${info.id}")
        val tool = channelState.tool
        if (tool !is InstalledTool) {
            return Failed("Tool in ${info.id} is not installed yet")
        }

        val toolInstance = ToolInstance(channelState.channel, tool)

        // Running status is taken from the checker for this channel and installed tool.
        return Bool(toolRunningStatusChecker.isRunning(toolInstance))
    }

  private suspend fun executeIsRemoteToolRunning(
    connection: Connection,
    ide: String,
  ): TbeAccessCommandResult {

    val rawRemoteEnvironment = remoteDevCommandExecutor.findEnvironment(connection)
    // Suspends until the remote environment exposes non-null raw interfaces.
    val rawInterfaces = rawRemoteEnvironment.rawInterfaces.firstNotNull()
    // A missing remote tool service raises an exception with the message "No remote tool service",
    // which execute turns into Failed.
    val remoteChannelId = with(remoteDevCommandExecutor) { checkNotNull(rawInterfaces.remoteToolService) { "No remote tool service" }.findRemoteChannelId(IdeId(ide)) }
    val channelProcesses =
      rawInterfaces.toolProcessService.getProcessesByChannelId(remoteChannelId.toRemote()).first()
    // Only the first process reported for the channel is checked; an empty process list throws,
    // and execute reports that as Failed.
    val processId = channelProcesses.first()
    val processState = rawInterfaces.toolProcessService.getState(processId).first()
    val isActive = processState is ToolProcessStateDto.ToolActiveDto

    val connectionHandler = connectionTracker.tryFindConnection(rawRemoteEnvironment.id, remoteChannelId.value)
      ?: return TbeAccessCommandResult.Failed("Can't find client connection handler for $remoteChannelId")

    val ideConnection = discoveryService.getIdeConnectionOrNull(connectionHandler.httpContext)
      ?: return TbeAccessCommandResult.Failed("Can't find ide connection for $remoteChannelId")

    val status = discoveryService.ideStatus(ideConnection).first()
    // Both conditions are needed: the process must be in the active state and the IDE must report
    // a responsive UI thread; a null status counts as not responsive.
    return TbeAccessCommandResult.Bool(isActive && status?.isUiThreadResponsive == true)
  }

  private suspend fun executeToolboxUpdate(
    feedSource: ToolFeedSource,
    updateFeedPath: String,
    updateFilter: UpdateFilter,
  ): TbeAccessCommandResult {
    try {
      // Sets the feed source, then keeps only the path field that matches it: a URL source sets
      // toolFeedUrl, a FILE source sets toolFeedFilePath, and the other field is set to null.
      settingsManager.updateSettings { currentSettings ->
        currentSettings.copy(
          internal = currentSettings.internal.copy(
            toolFeedSource = feedSource,
            toolFeedUrl = if (feedSource == ToolFeedSource.URL) updateFeedPath else null,
            toolFeedFilePath = if (feedSource == ToolFeedSource.FILE) updateFeedPath else null,
          ),
          update = currentSettings.update.copy(
            filter = updateFilter,
          ),
        ).also {
          Logger.info("Updated toolbox settings: $it")
        }
      }
    }
    catch (e: Exception) {
      Logger.error(e)
      return TbeAccessCommandResult.Failed("Cannot update toolbox update settings: feed $feedSource ; feed path $updateFeedPath; update filter $updateFilter")
    }

    // Waits for the refresh to finish; its own result is ignored, since only the update option
    // found afterwards matters.
    executeCheckForUpdates()

    // Wait up to 11 seconds for the update check to report a new Toolbox version
    for (i in 0..10) {
      delay(1000)
      if (hasToolboxAvailableVersionToUpdate()) {
        break
      }
    }
    // Checked again after the loop, so the result does not depend on how the loop ended.
    if (!hasToolboxAvailableVersionToUpdate()) {
      return TbeAccessCommandResult.Failed("No updates available from feed path ${updateFeedPath} for $updateFilter. Current Toolbox info ${executeGetToolboxInfo()}")
    }

    Logger.info("Invoking Toolbox update")
    // The Toolbox update is started without waiting for it to finish, so Ok means only that it was
    // requested.
    toolManager.update(WellKnownChannelId.Toolbox)
    return TbeAccessCommandResult.Ok
  }

  private fun executeGetToolboxInfo(): TbeAccessCommandResult.ToolVersion {
    val toolboxFlow = toolManager.channelState[WellKnownChannelId.Toolbox]
    // The !! throws when the Toolbox channel or its state is missing; execute then reports that as
    // Failed.
    val toolInfo = toolboxFlow?.value?.tool!!

    return TbeAccessCommandResult.ToolVersion(
      toolInfo.toolName,
      toolInfo.versionName,
      toolInfo.buildNumber,
      toolInfo.ordinalBuildNumber,
    )
  }

  private fun executeGetUserPreferences(userPrefsPath: String, key: String): TbeAccessCommandResult {
    // toString is applied to whatever read returns, and in Kotlin a null value becomes the text
    // "null".
    val value = JavaPreferences.read(userPrefsPath, key).toString()
    return TbeAccessCommandResult.ListOfStrings(listOf(value))
  }

  private fun executeGetUserAgreementConfig(): TbeAccessCommandResult {
    // EuaConfig is fetched directly from Koin's root scope on each call, not through a lazy inject
    // field.
    return TbeAccessCommandResult.EuaConfigData(this.getKoin().scopeRegistry.rootScope.get<EuaConfig>())
  }

  private suspend fun executeEnableStatistics(enable: Boolean): TbeAccessCommandResult {
    try {
      // Only the statistics enabled flag changes; the rest of the settings are copied over as they
      // are.
      settingsManager.updateSettings { currentSettings ->
        currentSettings.copy(statistics = currentSettings.statistics.copy(enabled = enable))
      }
    }
    catch (e: Exception) {
      Logger.error(e)
      return TbeAccessCommandResult.Failed("Cannot update toolbox settings for setting statistics reporting to$enable")
    }
    return TbeAccessCommandResult.Ok
  }

  private fun getDownloadCacheSize(): TbeAccessCommandResult {
    // Reported in kibibytes; the value is null when disk usage has no download cache entry.
    return TbeAccessCommandResult.LongValue(
      diskUsageManager.state.value.downloadCache?.size?.kibibytes
    )
  }

  private suspend fun cleanUpDownloadCache(force: Boolean): TbeAccessCommandResult {
    diskUsageManager.cleanUpDownloadCache(force = force)
    // Returns the cache size read after the cleanup call, so a test can check that the cache got
    // smaller.
    return getDownloadCacheSize()
  }

  private fun hasToolboxAvailableVersionToUpdate(): Boolean {
    val channelState = toolManager.channelState[WellKnownChannelId.Toolbox]
    val changeOptions = channelState?.value?.changeOptions
    // True only when the Toolbox channel's current state has an update option; a missing channel
    // or missing change options give false.
    return changeOptions?.update != null
  }
}
