/*
 * Installs, cancels and finds local client counterparts for IntelliJ tools by choosing among tool
 * channels whose build matches the counterpart. install checks the installed channels first and
 * then checks again under one shared mutex before it asks ToolManager to install, so two callers
 * waiting on the same build start only one install. The companion helpers filter channels by
 * compatibility and rank them. findTool applies them to the inherited model, and getClient applies
 * them to toolManager.state. Build details come from the injected provider.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.gateway.AbstractToolCounterpartManager
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.clientExtension
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.tinylog.kotlin.Logger

class IntelliJToolCounterpartManager(
    private val toolManager: ToolManager,
    private val clientBuildInfoProvider: ClientBuildInfoProvider,
) : AbstractToolCounterpartManager(toolManager) {

    override suspend fun install(
        tool: ToolCounterpart
    ): Pair<Boolean, ChannelId>? {
        // Only IntelliJ counterparts can be installed, and any other kind gets null.
        if (tool !is ToolCounterpart.IntelliJToolCounterpart) return null
        val clientId = getClient(tool)?.key
        // The Boolean in the returned pair is true only when this call started a new install.
        if (clientId != null) {
            Logger.info("Local counterpart $tool is already installed (channelId=${ChannelId(clientId.value)})")
            return Pair(false, ChannelId(clientId.value))
        } else {
            Logger.info("Install local counterpart $tool")
            return installMutex.withLock {
                // Another caller may have installed the client while waiting for the lock
                val secondClientId = getClient(tool)
                if (secondClientId != null) {
                    Pair(false, ChannelId(secondClientId.key.value))
                } else {
                    val channelId = toolManager.install(
                        WellKnownApplications.jetBrainsClient, "", tool.build, InstallSource.InstalledAutomatically
                    )
                    Pair(true, channelId)
                }
            }
        }
    }

    /**
     * cancel does nothing when findTool finds no compatible channel.
     */
    override suspend fun cancel(tool: ToolCounterpart) {
        findTool(tool)?.let {
            toolManager.cancel(it)
        }
    }

    override suspend fun getToolBuild(tool: ToolCounterpart): ToolBuild? {
        return clientBuildInfoProvider.getBuild(tool)
    }

    /**
     * This searches the inherited model, not toolManager.state as getClient does, so the two can
     * give different answers.
     */
    override fun findTool(tool: ToolCounterpart): ChannelId? {
        return model.value.entries.bestCompatible(tool) { it.value }?.key
    }

    private fun getClient(tool: ToolCounterpart) =
        toolManager.state.entries.bestCompatible(tool) { it.value.value }

    companion object {
        /**
         * A channel matches in two cases. It is idle, its build number equals the counterpart's
         * build, and it is either the client app or a tool other than fleet that has a
         * clientLaunchCommand. Or it has a target build whose id equals the counterpart's build,
         * whatever its tool.
         */
        internal fun State.isCompatibleWith(
            toolCounterpart: ToolCounterpart
        ): Boolean {
            val tool = this.tool
            if (toolCounterpart !is ToolCounterpart.IntelliJToolCounterpart) return false
            return ((tool.toolId == WellKnownApplications.jetBrainsClient || (tool.toolId != WellKnownApplications.fleet && tool.clientExtension?.clientLaunchCommand != null)) && this is ChannelState.Idle && tool.buildNumber == toolCounterpart.build)
                || (this is ChannelState.HasTargetBuild && this.build.build.id == toolCounterpart.build)
        }

        /**
         * Lower means preferred. An idle client channel scores 0, any other idle tool 1, a
         * non-idle client 2, and anything else 3.
         */
        internal fun compatibleToolPriority(state: State): Int {
            return if (state.tool.toolId == WellKnownApplications.jetBrainsClient && state is ChannelState.Idle) 0
            else if (state is ChannelState.Idle) 1
            else if (state.tool.toolId == WellKnownApplications.jetBrainsClient) 2
            else 3
        }

        // Picks the compatible entry with the lowest priority value
        internal fun <T> Iterable<T>.bestCompatible(
            tool: ToolCounterpart,
            toState: (T) -> State
        ): T? {
            // minByOrNull keeps the first of equally ranked entries in iteration order, and it
            // returns null when nothing is compatible.
            return filter { t -> toState(t).isCompatibleWith(tool) }.minByOrNull { state -> compatibleToolPriority(toState(state)) }
        }

    }

    /**
     * One mutex serves every install on this instance, so installs of different builds also wait
     * for each other.
     */
    private val installMutex = Mutex()
}
