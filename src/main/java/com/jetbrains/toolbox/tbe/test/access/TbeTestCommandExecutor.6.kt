package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.intellij.vmoptions.getVmoptionsPath
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tbe.test.access.api.AccountData
import com.jetbrains.toolbox.tbe.test.access.api.IdeId
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult.Bool
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult.Failed
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult.LocalToolInfo
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import org.koin.core.component.KoinComponent

/**
 * Failures are returned as Failed results with a message rather than thrown, so a caller always
 * gets a TbeAccessCommandResult.
 */
internal class TbeTestCommandExecutor : KoinComponent {

    private suspend fun findLocalToolInfo(ideId: IdeId): TbeAccessCommandResult {
        val info = findChannelInfo(ideId) ?: return Failed("can't find $ideId")
        // The model is read again here, so the entry can be gone since findChannelInfo ran; that
        // case becomes Failed.
        val channelState = toolManager.model.value[info.id]
            ?: return Failed("Couldn't find meta for ${info.id}")
        val tool = channelState.tool
        // Only an InstalledTool can build a ToolInstance and carries a build number, so anything
        // else is reported as not installed.
        if (tool !is InstalledTool) {
            return Failed("Tool in ${info.id} is not installed yet")
        }

        val toolInstance = ToolInstance(channelState.channel, tool)
        val installPath = channelState.channel.installationDirectory
        val configPath = intellijDirsPathResolver.resolveConfigurationDirectoryPath(toolInstance)
        val vmPath = toolInstance.getVmoptionsPath()

        // The VM options and config paths may be null and are passed on as null; the install path
        // is always set.
        return LocalToolInfo(vmPath?.toFile()?.absolutePath,
                             configPath?.toString(),
                             installPath.toFile().absolutePath,
                             tool.buildNumber.toString()
        )
    }

    private suspend fun executeLogin(accountData: AccountData): TbeAccessCommandResult.Ok {
        AccountProvider.provideAccount(accountData.jbaLogin, accountData.password, accountData.jbaLogin,
                                       accountData.email).let {
            accountManager.jba.handleCredentials(it.account, it.authorization)
        }
        return TbeAccessCommandResult.Ok
    }

    private suspend fun executeLogout(): TbeAccessCommandResult {
        // Iterates a snapshot of the current accounts; an account added meanwhile would keep the
        // wait below suspended.
        accountManager.jba.accounts.value.forEach { account ->
            accountManager.jba.logout(account.id)
        }
        // Wait until the logged-out accounts are gone from the account list
        val accountFilterFlow = accountManager.jba.accounts.filter { it.isEmpty() }
        accountFilterFlow.first()

        // Runs only after the account list has emitted empty, so leaving starts with no JBA
        // account still listed.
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


    private class ChannelStateWithId(val id: ChannelId, val state: ChannelState)

    private fun findChannelInfo(id: IdeId): ChannelStateWithId? {
        /**
         * If the same IDE sits in several channels, only the first in map iteration order is
         * returned.
         */
        return toolManager.model.value.toList().firstNotNullOfOrNull { (channelId, state) ->
            if (state.tool.toolId == id) {
                ChannelStateWithId(channelId, state)
            } else null
        }
    }

    private fun IdeId.notFound() = "can't find IDE with id $value"

    private fun ToolManager.findInstalledIde(id: IdeId): Map.Entry<ChannelId, ChannelState>? {
        return model.value.entries.firstOrNull { (_, state) ->
            state.tool.toolId == id
        }
    }

    public fun ToolWithVersions.latestBuildForVersion(versionName: String): ToolBuild? {
        // Among versions with this exact name, the one whose latest build id is highest wins; no
        // match gives null.
        val build = versions.filter { it.version.name == versionName }.maxByOrNull { it.latestBuild.id }

        if (build != null) return ToolBuild(tool, build.version, build.latestBuild)

        return null
    }

    private fun executeIsLocalToolRunning(ideId: IdeId): TbeAccessCommandResult {

        val info = findChannelInfo(ideId) ?: return Failed("Can't find local $ideId")
        val channelState =
            toolManager.model.value[info.id] ?: return Failed("Couldn't find meta for ${info.id}")
        val tool = channelState.tool
        if (tool !is InstalledTool) {
            return Failed("Tool in ${info.id} is not installed yet")
        }

        val toolInstance = ToolInstance(channelState.channel, tool)

        return Bool(toolRunningStatusChecker.isRunning(toolInstance))
    }
}
