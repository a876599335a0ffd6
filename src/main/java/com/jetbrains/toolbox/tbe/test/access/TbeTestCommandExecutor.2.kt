package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommand
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import org.koin.core.component.KoinComponent
import org.tinylog.kotlin.Logger

/**
 * As a KoinComponent, this class can resolve its collaborators through Koin without taking them as
 * constructor parameters.
 */
class TbeTestCommandExecutor : KoinComponent {
    // Runs a single command; any failure is logged and reported as a Failed result.
    suspend fun execute(command: TbeAccessCommand): TbeAccessCommandResult {
        Logger.debug("execute command: $command")
        // Every Throwable thrown by any branch, including the remote-dev executor calls, is caught
        // here, so callers get a Failed result instead of an exception.
        return try {
            executeCommand(command)
        } catch (t: Throwable) {
            Logger.warn(t, "failed to execute command")
            // A Throwable may carry no message; the fixed text keeps Failed from ever holding
            // null.
            TbeAccessCommandResult.Failed(t.message ?: "failed to execute")
        }
    }

    /**
     * This when is used as an expression and has no else branch, so every command type must be
     * listed; a new command without a branch fails to compile rather than falling through.
     */
    private suspend fun executeCommand(command: TbeAccessCommand): TbeAccessCommandResult =
        when (command) {
            // Healthcheck touches no state and returns Ok at once, so it only shows that commands
            // are being received and dispatched.
            TbeAccessCommand.Healthcheck -> TbeAccessCommandResult.Ok

            // Commands without parameters are matched as singleton objects by equality; commands
            // carrying data are matched with "is" so their fields are smart-cast.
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

            TbeAccessCommand.ExitToolbox -> executeExitToolbox()

            TbeAccessCommand.CheckIfToolboxVersionRestricted -> executeCheckIfToolboxVersionRestricted()

            is TbeAccessCommand.GetInstalledIdeInfo -> findLocalToolInfo(command.id)

            is TbeAccessCommand.Login -> executeLogin(command.accountData)

            TbeAccessCommand.Logout -> executeLogout()

            is TbeAccessCommand.AuthorizeOnAgent -> getRemoteDevCommandExecutor()
                .authorizeOnAgent(command.connection, command.accountData)

            is TbeAccessCommand.InstallRemoteIde -> getRemoteDevCommandExecutor()
                .installRemoteTool(command.connection, command.ideId)

            is TbeAccessCommand.RunIdeInRemoteDev -> getRemoteDevCommandExecutor()
                .runIdeInRemoteDevMode(command.connection, command.ideId, command.projectPath)

            is TbeAccessCommand.CreateRemoteSshEnvironment -> getRemoteDevCommandExecutor()
                .createEnvironment(command.connection)

            is TbeAccessCommand.CollectRemoteLogs -> getRemoteDevCommandExecutor()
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
}
