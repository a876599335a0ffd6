package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.isAdminLevelConfig
import com.jetbrains.toolbox.gateway.readable
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialog
import com.jetbrains.toolbox.settings.Onboarding
import com.jetbrains.toolbox.tbe.test.access.api.Ide
import com.jetbrains.toolbox.tbe.test.access.api.IdeId
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tbe.test.access.api.VersionInfo
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import org.koin.core.component.KoinComponent
import org.tinylog.kotlin.Logger

class TbeTestCommandExecutor : KoinComponent {

    private suspend fun executeGetInstalledPlugins(): TbeAccessCommandResult {
        // Waits for the first load so an early call does not see an empty plugin list.
        pluginManager.awaitInitialLoading()
        return TbeAccessCommandResult.ListOfStrings(pluginManager.alreadyInstalledPlugins.value.values.map { it.readable })
    }

    private fun executeGetHandledUrls(): TbeAccessCommandResult {
        return TbeAccessCommandResult.ListOfStrings(testJetBrainsProtocolHandler.getArrivedLinks().map { it.toString() })
    }

    private fun executeCompleteTechnicalOnboarding(): TbeAccessCommandResult {
        storageManager.storage.update { it.copy(onboarding = Onboarding.finished) }
        return TbeAccessCommandResult.Ok
    }

    private fun executeGetUserAgreementInfo(): TbeAccessCommandResult {
        // Only the acceptance state is reported; content is always null here.
        return TbeAccessCommandResult.EndUserAgreement(
            accepted = endUserAgreementManager.accepted,
            lastAccepted = endUserAgreementManager.lastAccepted,
            content = null
        )
    }

    private fun executeUpdateUserAgreement(agreementUpdate: TbeAccessCommandResult.EndUserAgreement): TbeAccessCommandResult {
        // Null fields leave the current values untouched, so a caller can update accepted and
        // lastAccepted separately.
        agreementUpdate.accepted?.let {
            endUserAgreementManager.accepted = it
        }

        agreementUpdate.lastAccepted?.let {
            endUserAgreementManager.lastAccepted = it
        }

        return TbeAccessCommandResult.Ok
    }

    suspend fun executeJoinTBE(): TbeAccessCommandResult {
        val enterpriseConfig = configManager.config.value
        // Checked before the plain non-null test so an admin-level config gets its own failure
        // message.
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

        // Suspends until the UI shows the candidate enterprise config modal, which supplies the
        // invitation URL.
        val uiState = awaitUIState<UIModalState.CandidateEnterpriseConfig>()

        val configUrl = uiState.configUrl
        val machineConfig = invitationManager.readAndValidate(configUrl)
            ?: return TbeAccessCommandResult.Failed("Cannot read and validate machine config from $configUrl")

        // The validated config is stored before the invitation is marked done and before login
        // starts, and the login URL is built from that same config.
        configManager.acceptConfigFromLink(machineConfig)
        invitationManager.done()

        enterpriseAccountProvider.initiateLogin(machineConfig.config).apply {
            urlHandler.openUrl(this)
        }

        return TbeAccessCommandResult.Ok
    }

    private suspend fun executeAwaitJoinTBE(): TbeAccessCommandResult {
        // Waiting for an account is only meaningful once a machine config has been accepted.
        if (configManager.config.value == null) {
            return TbeAccessCommandResult.Failed("Machine config does not exist.")
        }

        val enterpriseAccountProvider = accountManager.enterprise
        // Suspends with no timeout until an enterprise account becomes active, so this returns
        // only after the login started in executeJoinTBE has completed.
        enterpriseAccountProvider.activeAccount.filterNotNull().first()
        // Wait until the applications refresh has finished
        val finalStatus = applicationsRefresher.status.first { it !is ApplicationsRefreshStatus.InProgress }
        // Any terminal status other than Failed counts as success.
        if (finalStatus is ApplicationsRefreshStatus.Failed) {
            return TbeAccessCommandResult.Failed("Refresh failed with ${finalStatus.error}.")
        } else {
            return TbeAccessCommandResult.Ok
        }
    }

    private fun executeCheckIfToolboxVersionRestricted(): TbeAccessCommandResult {
        val dialog = versionUpdateDialogProvider.dialog.value
        // Only UnsupportedVersion counts as restricted; any other dialog state returns Ok.
        if (dialog is ToolboxVersionUpdateDialog.UnsupportedVersion) {
            return TbeAccessCommandResult.Failed("Version dialog is not empty.")
        } else {
            return TbeAccessCommandResult.Ok
        }
    }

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
        val toolWithVersions = availableTools
            .find { it.tool.applicationType.value == id.value }
            ?: run {
                Logger.warn("ide $id not found. Available ides: ${availableTools.map { it.tool.applicationType.value }}")
                return TbeAccessCommandResult.Failed(id.notFound())
            }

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

    private fun executeListInstalledIdes(): TbeAccessCommandResult {
        return toolManager.model.value.entries.mapNotNull {
            val channelState = it.value
            // Only Idle channels are listed; channels in any other state are skipped.
            if (channelState is ChannelState.Idle) {
                val tool = channelState.tool
                Ide(IdeId(tool.toolId.value), tool.toolName, null)
            } else {
                null
            }
        }.let { TbeAccessCommandResult.InstalledIdes(it) }
    }
}
