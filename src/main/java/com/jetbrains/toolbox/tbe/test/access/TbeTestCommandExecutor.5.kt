package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.tbe.test.access.api.EnterpriseAccount
import com.jetbrains.toolbox.tbe.test.access.api.GlobalState
import com.jetbrains.toolbox.tbe.test.access.api.IdeId
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommand
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import org.koin.core.component.KoinComponent
import org.tinylog.kotlin.Logger

class TbeTestCommandExecutor : KoinComponent {

    private class ChannelStateWithId(val id: ChannelId, val state: ChannelState)

    /**
     * Perform update operation and waits for an update to proceed.
     */
    private suspend fun executeUpdate(id: IdeId): TbeAccessCommandResult {
        val channelInfo = findChannelInfo(id)
        /**
         * The update target is read before calling update, because the channel state changes once
         * the update starts.
         */
        val changeOptions = channelInfo?.state?.changeOptions?.update ?: return TbeAccessCommandResult.Failed("no update for $id")
        toolManager.update(channelInfo.id)
        val channelState = toolManager.state[channelInfo.id] ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
        /**
         * Waits for the first Idle state that follows a non-Idle one. first() suspends until such
         * a state arrives.
         */
        return channelState
            // skips the states from before the update started
            .dropWhile { it is ChannelState.Idle }
            .filter { it is ChannelState.Idle }
            .first()
            .let {
                // The build captured before the update is the target. The update only counts as
                // done if the tool now reports that exact build number.
                if (it.tool.buildNumber == changeOptions.build.build.id) TbeAccessCommandResult.Ok else TbeAccessCommandResult.Failed("Can't update $id.")
            }
    }

    private fun executeChangeIdeUpdateQuality(update: TbeAccessCommand.ChangeIdeUpdateQuality): TbeAccessCommandResult {
        val channelInfo = findChannelInfo(update.id) ?: return TbeAccessCommandResult.Failed("can't find ${update.id}")
        toolManager.changeChannelSettings(channelInfo.id) {
            it.copy(updateQuality = update.quality)
        }
        // Ok is returned as soon as the settings change is requested. No later state is awaited.
        return TbeAccessCommandResult.Ok
    }

    /**
     * Checks whether a downgrade is available once the channel is idle
     */
    private suspend fun executeCheckIfDowngradeAvailable(id: IdeId): TbeAccessCommandResult {
        val channelInfo = findChannelInfo(id)
        val channelState = toolManager.state[channelInfo?.id] ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
        return channelState
            // waits until the channel is idle
            .filterIsInstance<ChannelState.Idle>()
            .first()
            .let {
                // The downgrade option is read from the Idle state, not from the earlier
                // channelInfo snapshot.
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
        // The downgrade target is read before calling downgrade, because the channel state changes
        // once the downgrade starts.
        val changeOptions = channelInfo?.state?.changeOptions?.downgrade ?: return TbeAccessCommandResult.Failed("no downgrade for $id")
        toolManager.downgrade(channelInfo.id)
        val channelState = toolManager.state[channelInfo.id] ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
        return channelState
            // skips the states from before the downgrade started
            .dropWhile { it is ChannelState.Idle }
            .filter { it is ChannelState.Idle }
            .first()
            .let {
                // The downgrade only counts as done if the tool ends on the build that was offered
                // before the downgrade started.
                if (it.tool.buildNumber == changeOptions.build.build.id) TbeAccessCommandResult.Ok else TbeAccessCommandResult.Failed("Can't downgrade $id.")
            }
    }

    private suspend fun executeCheckForUpdates(): TbeAccessCommandResult {
        Logger.info("Checking for updates ...")
        // The refresh is only scheduled here. Completion is detected from the status flow below.
        applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
        return applicationsRefresher.status
            // skips the status from before the refresh started
            .dropWhile { it is ApplicationsRefreshStatus.Finished }
            .filter { it is ApplicationsRefreshStatus.Finished }
            .first()
            .also { Logger.info("Check for updates is completed") }
            .let {
                // Only FinishedSuccessfully counts as Ok. Any other status that passed the
                // Finished filter is reported as a failure.
                if (it is ApplicationsRefreshStatus.FinishedSuccessfully) TbeAccessCommandResult.Ok else TbeAccessCommandResult.Failed(
                    "Refresh has failed."
                )
            }
    }

    private suspend fun executeResetSettings(id: IdeId): TbeAccessCommandResult {
        val channelInfo = findChannelInfo(id) ?: return TbeAccessCommandResult.Failed("can't find $id")
        toolManager.resetSettings(channelInfo.id)
        val channelState = toolManager.state[channelInfo.id] ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
        channelState
            // skips the states from before the reset started
            .dropWhile { it is ChannelState.Idle }
            .filter { it is ChannelState.Idle }
            .first()
        // The reset outcome is not checked. Ok only means the channel went busy and then returned
        // to Idle.
        return TbeAccessCommandResult.Ok
    }

    private fun executeGetAppState(): TbeAccessCommandResult {
        // Modal states with no matching GlobalState are reported by their class name.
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

    /**
     * Returns Nothing, so callers never get a result back from this command.
     */
    private suspend fun executeExitToolbox(): Nothing {
        exitTrigger.exit("Exit is triggered via API")
    }
}
