package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.tbe.test.access.api.IdeId
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.yield
import org.koin.core.component.KoinComponent
import org.tinylog.kotlin.Logger

class TbeTestCommandExecutor : KoinComponent {

    private  suspend fun executeInstallIde(id: IdeId, version: String?): TbeAccessCommandResult {
        Logger.debug("install: $id version $version")
        
        // Takes the first tool whose applicationType matches id; null leads to Failed below.
        val toolWithVersion = (availableToolProvider.state.value as AvailableTools).tools.values
            .firstOrNull { it.tool.applicationType == id }

        // With no version the stable build is used, otherwise the latest build for that version.
        val toolBuild = if (version == null) {
            toolWithVersion?.stableToolBuild
        } else {
            toolWithVersion?.let {
                it.latestBuildForVersion(version)
            }
        }

        if (toolBuild == null) {
            Logger.warn("ide $id or build for version $version not found")
            return TbeAccessCommandResult.Failed(id.notFound())
        }
        Logger.debug("install build: $toolBuild")

        Logger.debug("Checking if tools has license agreement")
        // The license is accepted before install starts; tools without one skip this.
        toolWithVersion?.tool?.licenseAgreement?.let {
            Logger.debug("License agreement found")
            licenseAgreementManager.acceptLicenseAgreement(it)
        }

        val channelId = toolManager.install(toolBuild)

        // here we are waiting to be done with installing
        val channelState = toolManager.state[channelId]
            ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
        // Suspends until the channel settles: Idle means the install finished, Uninstalled means
        // it did not.
        val isInstalled = channelState
            .filter { it is ChannelState.Uninstalled || it is ChannelState.Idle }
            .map { it is ChannelState.Idle }
            .first()
        return when (isInstalled) {
            true -> TbeAccessCommandResult.Ok
            false -> TbeAccessCommandResult.Failed("Can't install ${id}.")
        }
    }

    private fun executeCheckIfJoinedTBE(): TbeAccessCommandResult {
        val joinTbeAuthState = accountManager.enterprise.authState.value
        // A null authState is the only case reported as Ok; any other value is returned as the
        // failure text.
        return if (joinTbeAuthState == null) {
            TbeAccessCommandResult.Ok
        } else {
            TbeAccessCommandResult.Failed("authState=$joinTbeAuthState")
        }
    }

    private suspend fun executeRunIde(id: IdeId): TbeAccessCommandResult {
        val channelId =  toolManager.findInstalledIde(id)?.key
        return if (channelId == null) {
            TbeAccessCommandResult.Failed(id.notFound())
        } else {
            // Ok is reported only after the launch completes.
            toolLauncher.launchTool(channelId).await()
            TbeAccessCommandResult.Ok
        }
    }

    private suspend fun executeUninstallIde(id: IdeId): TbeAccessCommandResult {
        val installed =  toolManager.findInstalledIde(id)
        if (installed != null) {
            val channelId = installed.key
            val channelState = toolManager.state[channelId]
                ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
            val isUninstalled = coroutineScope {
                // start listening before uninstalling so the final state is not missed
                val deferred = async(start = CoroutineStart.UNDISPATCHED) {
                    // drop(1) skips the state current at subscription, so the pre-uninstall Idle
                    // is not taken as the outcome.
                    channelState.drop(1).first { it is ChannelState.Uninstalled || it is ChannelState.Idle }
                }
                toolManager.uninstall(channelId)
                // Returning to Idle instead of Uninstalled counts as a failed uninstall.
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
        // Every enterprise account is logged out before leaving the organization.
        accountManager.enterprise.accounts.value.forEach {
            accountManager.enterprise.logout(it.id)
        }
        enterpriseConfigManager.leaveOrganization()
        // Suspends until every logout has taken effect and the enterprise account list is empty.
        accountManager.enterprise.accounts.filter { it.isEmpty() }.first()
        // give other coroutines a chance to run before returning
        yield()
        return TbeAccessCommandResult.Ok
    }

    private suspend fun executeCheckIfUpdateAvailable(id: IdeId): TbeAccessCommandResult {
        val channelId = findChannelInfo(id)?.id

        val channelState = toolManager.state[channelId]
            ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
        // Suspends until the channel is Idle; the update check reads only that Idle state.
        val idleState = channelState.filterIsInstance<ChannelState.Idle>().first()

        return if (idleState.changeOptions.update != null) {
            TbeAccessCommandResult.Ok
        } else {
            TbeAccessCommandResult.Failed("no update for $id")
        }
    }

    private class ChannelStateWithId(val id: ChannelId, val state: ChannelState)
}
