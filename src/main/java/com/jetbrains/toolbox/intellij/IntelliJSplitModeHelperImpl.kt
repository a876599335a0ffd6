/*
 * Decides whether the split mode launch argument is offered for a tool, and adds it to or removes
 * it from a channel's launch arguments. supportsRemoteDev is collected eagerly from the available
 * tools flow in the given scope. It maps each application type to whether any build of any version
 * reports remote development support. It starts as an empty map, so until the first emission every
 * tool is treated as unavailable. getSplitModeState returns null when split mode is unavailable,
 * and otherwise reports whether the argument is present.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.EphemeralTool
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class IntelliJSplitModeHelperImpl(
    private val accountManager: AccountManager,
    availableTools: StateFlow<AvailableTools>,
    coroutineScope: CoroutineScope,
) : IntelliJSplitModeHelper {

    private val argName = "splitMode"

    /**
     * For example, a type whose builds report supportsRemoteDevelopment as null and true maps to
     * true; only all null or false gives false.
     */
    private val supportsRemoteDev: StateFlow<Map<ApplicationType, Boolean>> =
        availableTools.map { tools ->
            tools.tools.mapValues { toolsMap ->
                toolsMap.value.versions.asSequence()
                    .flatMap { it.builds }
                    .any { build -> build.supportsRemoteDevelopment == true }
            }
        }.stateIn(coroutineScope, SharingStarted.Eagerly, emptyMap())

    override fun getSplitModeState(channel: Channel, tool: EphemeralTool): Boolean? {
        if (!isSplitModeAvailable(tool)) {
            return null
        }

        return channel.launchArguments.contains(argName)
    }

    /**
     * Existing occurrences are stripped first, so enabling leaves exactly one argument at the end
     * of the list, and disabling removes every copy.
     */
    override fun setSplitModeState(channel: Channel, isEnabled: Boolean) =
        if (isEnabled) {
            channel.copy(launchArguments = getWithoutSplitMode(channel.launchArguments) + argName)
        } else {
            channel.copy(launchArguments = getWithoutSplitMode(channel.launchArguments))
        }

    /**
     * All four conditions must hold: the active account from accountManager.jba is internal, the
     * tool has an IntelliJ extension, its build is strictly greater than 233, and its type
     * supports remote development.
     */
    private fun isSplitModeAvailable(tool: EphemeralTool): Boolean =
        accountManager.jba.activeAccount.value?.isInternal == true
                && tool.intellijExtension != null
                && tool.buildNumber > BuildNumber("233")
                && supportsRemoteDev.value[tool.toolId] == true

    private fun getWithoutSplitMode(withoutSplitMode: List<String>): List<String> =
        withoutSplitMode.filterNot { it == argName }
}
