/*
 * Works out how a remote project restored from cached stubs can be launched, by choosing one
 * compatible IDE from the tools installed in its environment. The external state flow follows the
 * source's stub map. It maps each environment id to that environment's tool state manager, then to
 * its ordered installed tools, and combines them into one map keyed by project environment id.
 * getLaunchMethods receives the current value of that map, looks up the environment again, narrows
 * the tools by the project's IDE hint and returns at most one launch method. The flow starts
 * lazily in the given scope and begins as an empty map.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.flatMapState
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.tools.ToolHintParser
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions
import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.project.LaunchMethodPriority
import com.jetbrains.toolbox.project.LaunchMethodUpdater
import com.jetbrains.toolbox.project.LaunchMethodWithPriority
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectSource
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.tools.HasCustomName
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

import org.tinylog.kotlin.Logger

class CachedRemoteProjectLaunchMethodUpdater(
    private val devEnvironmentManager: DevEnvironmentManager,
    private val source: CachedRemoteProjectSource,
    private val hintParser: ToolHintParser,
    coroutineScope: CoroutineScope
) : LaunchMethodUpdater<Map<RemoteProject.EnvironmentId, List<Pair<ChannelId, ToolDescription>>>>(coroutineScope) {

    // Installed tools of every environment that has cached project stubs
    override val externalStateFlow: StateFlow<Map<RemoteProject.EnvironmentId, List<Pair<ChannelId, ToolDescription>>>> =
        source.stubState.mapState(::environmentIdsOf)
            .flatMapState { environments -> environmentStates(this, environments) }
            .flatMapLatest { toolStateManagers ->
                val installedTools = toolStateManagers.mapNotNull { (environmentId, toolStateManager) ->
                    toolStateManager?.getOrderedTools()?.map { tools -> environmentId to tools }
                }
                // Environments without a tool state manager were dropped by mapNotNull; when none
                // remain, a one-value flow of an empty map is used instead of combining an empty
                // list.
                if (installedTools.isEmpty()) flowOf(emptyMap()) else combine(installedTools) { it.toMap() }
            }
            .stateIn(coroutineScope, SharingStarted.Lazily, initialValue = emptyMap())

    /**
     * Every early exit returns the still-empty list, so a project that cannot be resolved simply
     * gets no launch method from this updater.
     */
    override suspend fun getLaunchMethods(
        project: Project,
        sources: Collection<ProjectSource>,
        externalState: Map<RemoteProject.EnvironmentId, List<Pair<ChannelId, ToolDescription>>>
    ): List<LaunchMethodWithPriority> {
        val launchMethods = mutableListOf<LaunchMethodWithPriority>()

        // Only remote projects whose source is CachedStub are handled here.
        val remoteProject = project as? RemoteProject ?: return launchMethods
        if (remoteProject.source != RemoteProject.Source.CachedStub) {
            return launchMethods
        }
        // These are the (channel id, tool description) pairs that the external state flow
        // collected for this project's environment.
        val stubs = externalState[remoteProject.environmentId] ?: return launchMethods

        // The DevEnvironmentId is recovered by converting each key of the current stub state and
        // taking the first one that equals the project's environment id.
        val environmentId = source.stubState.value.keys.firstOrNull { id ->
            id.toProjectEnvironmentId() == remoteProject.environmentId
        }
        if (environmentId == null) {
            Logger.warn("Couldn't find environment for project ${remoteProject.name}: couldn't find environment id: $environmentId")
            return launchMethods
        }

        val rawInterfaces = environmentId.let {
            with(DevEnvironmentManagerExtensions) { devEnvironmentManager.findEnvironment(it) }
        }?.rawInterfaces?.value

        // Null raw interfaces mean the environment is not connected, so its tools cannot be
        // queried.
        if (rawInterfaces == null) {
            Logger.debug { "Environment: $environmentId is not connected. Skipping..." }
            return launchMethods
        }

        val toolStateManager = rawInterfaces.getToolStateManager(coroutineScope)

        // Null means no hint and no filter; an empty list means a hint was given but nothing
        // matched, so every stub is rejected below.
        var whitelistedChannelIds: List<ChannelId>? = null

        val hint = remoteProject.ideHint
        if (hint != null) {
            whitelistedChannelIds = mutableListOf()
            val hintRules = hintParser.parse(hint)

            val tools = rawInterfaces.remoteIdeaToolBuildQuery.findInstalledTools(hintRules)
            for (tool in tools) {

                // The channel id is the first element of the installed tool's state; tools with no
                // current state add nothing.
                toolStateManager.getInstalledTool(tool.type, tool.versionName, tool.buildNumber).value?.first?.let {
                    whitelistedChannelIds.add(it)
                }
            }
        }

        // singleOrNull needs exactly one stub that supports remote development and passes the
        // whitelist: with two such IDEs and no hint, the result is null and no method is returned.
        val supportedTool = stubs.singleOrNull { (ideId, ideStub) ->
            val isCompatible = ideStub.supportsRemoteDevelopment == true
            if (isCompatible) {
                whitelistedChannelIds == null || whitelistedChannelIds.contains(ideId)
            } else {
                false
            }
        }

        if (supportedTool == null) {
            Logger.info("Project ${remoteProject.paths.joinToString(", ", "[", "]")} couldn't pick the IDE to launch")

            val containsCustomName = object : HasCustomName {
                override val customName: String? = null
            }

            // The names of all compatible stubs, whitelisted or not, are logged to show why no
            // single IDE was picked.
            val compatibleIdes = stubs.filter { it.second.supportsRemoteDevelopment == true }
                .joinToString(", ", "[", "]") { (_, stub) ->
                    stub.toolNameWithVersion(containsCustomName)
                }
            Logger.info("Compatible IDEs: $compatibleIdes")
            return launchMethods
        }

        // For channel id c the method id is "external-c", and the tool id, name and icon come from
        // the chosen stub.
        val launchMethod = RemoteToolLaunchMethod(
            LaunchMethodId("external-${supportedTool.first}"),
            supportedTool.first,
            supportedTool.second.toolId,
            supportedTool.second.toolName,
            supportedTool.second.icon
        )

        // The method is added with priority type OTHER and value 0.
        launchMethods.add(
            LaunchMethodWithPriority(launchMethod, LaunchMethodPriority(LaunchMethodPriority.Type.OTHER, 0L))
        )
        return launchMethods
    }

    override val order: Int = 6

    companion object {

        private fun environmentIdsOf(idsToDescriptions: Map<DevEnvironmentId, *>): Set<DevEnvironmentId> {
            return idsToDescriptions.keys
        }

        /**
         * Follows the environment's state and switches to the tool-manager flow of whichever
         * environment is current.
         */
        private fun CachedRemoteProjectLaunchMethodUpdater.toolStateManagerFlow(id: DevEnvironmentId): StateFlow<ToolStateManager?> {
            return with(DevEnvironmentManagerExtensions) { devEnvironmentManager.environmentState(id) }
                .flatMapState(::environmentToolStateManagerFlow)
        }

        /**
         * A missing environment gives a constant null flow. Otherwise the manager is created in
         * the raw interfaces' connection scope, unlike getLaunchMethods, which uses the updater's
         * scope.
         */
        private fun environmentToolStateManagerFlow(devEnvironment: DevEnvironment?): StateFlow<ToolStateManager?> {
            return devEnvironment?.rawInterfaces?.mapState { ri ->
                ri?.getToolStateManager(ri.connectionScope)
            } ?: SingleStateFlow(null)
        }

        /**
         * If two DevEnvironmentIds convert to the same project environment id, associate keeps the
         * later pair, so only one manager per project environment survives.
         */
        private fun environmentStates(updater: CachedRemoteProjectLaunchMethodUpdater, environments: Set<DevEnvironmentId>): StateFlow<Map<RemoteProject.EnvironmentId, ToolStateManager?>> {
            val states = environments.map { id ->
                updater.toolStateManagerFlow(id).mapState {
                    id.toProjectEnvironmentId() to it
                }
            }

            return when {
                // An empty set cannot be combined, so a constant empty map is returned for it.
                states.isNotEmpty() -> states.combineStates { it.associate { optState -> optState!! } }
                else -> SingleStateFlow<Map<RemoteProject.EnvironmentId, ToolStateManager?>>(emptyMap())
            }
        }
    }
}
