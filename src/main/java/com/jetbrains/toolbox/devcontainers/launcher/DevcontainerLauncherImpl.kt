package com.jetbrains.toolbox.devcontainers.launcher

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.devcontainers.ConfigParseResult
import com.jetbrains.toolbox.devcontainers.Devcontainer
import com.jetbrains.toolbox.devcontainers.InspectContainerResult
import com.jetbrains.toolbox.devcontainers.agent.DevcontainerToolboxAgents
import com.jetbrains.toolbox.devcontainers.gateway.DockerPortBindingConnector
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toLocal
import com.jetbrains.toolbox.tools.model.AvailableVersions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import org.tinylog.kotlin.Logger

/**
 * Runs every launch in the injected scope, so the caller's coroutine is not held while the agent
 * starts, the tool installs or the IDE opens.
 */
internal class DevcontainerLauncherImpl(
    private val devcontainerToolboxAgents: DevcontainerToolboxAgents,
    private val coroutineScope: CoroutineScope,
) : DevcontainerLauncher {


    /**
     * Returns once the job is started, not when the IDE runs; exceptions thrown inside end that
     * job and are not thrown to the caller.
     */
    override suspend fun launch(devcontainer: Devcontainer) {
        coroutineScope.launch(Dispatchers.IO) {
            (devcontainerToolboxAgents.launchToolboxAgent(devcontainer)
                .first { it is DevcontainerToolboxAgents.State.Running } as DevcontainerToolboxAgents.State.Running)
                .apply { Logger.debug { "Starting collecting raw interfaces for $devcontainer" } }
                .rawInterfaces.collectLatest { rawInterfaces ->
                    Logger.debug { "Handling raw interfaces $rawInterfaces for $devcontainer" }
                    // A null value does nothing here; collectLatest has already cancelled any
                    // unfinished handling of the previous value, so only the newest interfaces are
                    // acted on.
                    if (rawInterfaces != null) {
                        // The agent port is only known for a DockerPortBindingConnector; for any
                        // other connector it is null and no published port is excluded.
                        val backendPort: Int = retrieveIdeBackendPort(devcontainer, (rawInterfaces.tunnelConnector as? DockerPortBindingConnector)?.agentPort)
                        (devcontainer.config.value.let { configParseResult ->
                            Logger.debug("Devcontainer config parsed: $configParseResult")
                            // Only a Success result gives config content; any other result, or a
                            // missing connection block, project path, product code or build
                            // number, throws and ends the launch.
                            when (configParseResult) {
                                is ConfigParseResult.Success -> configParseResult.content
                                else -> throw IllegalArgumentException("Devcontainer config has not been parsed successfully $configParseResult")
                            }
                        }.connectionParams?.let { connectionParams ->
                            Triple(
                                connectionParams.projectPath ?: throw IllegalStateException("Project path must be set in devcontainer config"),
                                connectionParams.productCode ?: throw IllegalStateException("IDE product code must be present in devcontainer config"),
                                connectionParams.buildNumber ?: throw IllegalStateException("IDE build number must be present in devcontainer config")
                            )
                        } ?: throw IllegalStateException("Connection parameters must be present in devcontainer config")
                        ).also { (projectPath, productCode, buildNumber) ->
                            Logger.info("Opening project at $projectPath with $productCode ($buildNumber version) in devcontainer $devcontainer")
                        }.let { (projectPath, productCode, buildNumber) ->
                            (getOrInstallTool(
                                rawInterfaces, productCode, BuildNumber(buildNumber)
                            ).first { it is DevcontainerToolInstallationState.Installed }
                                    as DevcontainerToolInstallationState.Installed)
                                .also { Logger.trace("Launching installed tool in the devcontainer: ${it.toolDescription}") }
                                .let { devcontainerToolInstallationState ->
                                    rawInterfaces.toolLaunchManager.launchTool(
                                        devcontainerToolInstallationState.remoteChannelId.toLocal(),
                                        devcontainerToolInstallationState.toolDescription.toolId.value,
                                        projectPath, listOf("-l", "0.0.0.0", "-p", "$backendPort")
                                    ).await()
                                }
                        }
                    }
                }
        }
    }

    /**
     * Returns the flow right away in Discovering. Because the scope is built from the caller's
     * context, the install job is a child of the caller's job: it is cancelled with the caller,
     * and its exceptions reach the caller's job.
     */
    private suspend fun getOrInstallTool(
        rawInterfaces: RawInterfaces, productCode: String, buildNumber: BuildNumber,
    ): StateFlow<DevcontainerToolInstallationState> =
        MutableStateFlow<DevcontainerToolInstallationState>(DevcontainerToolInstallationState.Discovering).also { toolInstallationFlow ->
            CoroutineScope(currentCoroutineContext()).launch(Dispatchers.IO) {
                val remoteToolService = checkNotNull(rawInterfaces.remoteToolService) { "The environment offers no tool service" }
                (remoteToolService.resolveToolId(productCode)
                    ?: throw IllegalStateException("No available tool found with product code '$productCode'")
                        ).also { toolId ->
                        remoteToolService.getLatestOrderedInstalledTools()
                            .apply { Logger.info("Installed tools: $this") }
                            .findInstalledTool(toolId, buildNumber)?.let { (remoteChannelId, toolDescription) ->
                                toolInstallationFlow.emit(
                                    DevcontainerToolInstallationState.Installed(remoteChannelId, toolDescription)
                                )
                                // An exact build already installed skips installation entirely.
                                return@launch
                            }

                        // The build to install may be only a same-major fallback, so the wait
                        // below matches on that version's latest build id rather than on the
                        // requested number.
                        val version = (remoteToolService.getLatestAvailableVersions(toolId)
                            ?: throw IllegalStateException("No builds found for '$toolId'"))
                            .findVersionAndBuild(buildNumber)
                            ?: throw IllegalStateException("Could not find specific tool version for $buildNumber")
                        remoteToolService.install(toolId.value, version.versionName, version.latestBuild.id.toString(), false)
                        // Wait until the freshly installed build shows up among the installed tools
                        flow {
                            // Keeps reading installed-tool snapshots until one contains the new
                            // build; `first()` then stops the collection after that single
                            // emission.
                            remoteToolService.getOrderedInstalledTools().collect { tools ->
                                tools.findInstalledTool(toolId, version.latestBuild.id)?.let {
                                    emit(it)
                                }
                            }
                        }.first().let { (remoteChannelId, toolDescription) ->
                            toolInstallationFlow.emit(
                                DevcontainerToolInstallationState.Installed(remoteChannelId, toolDescription)
                            )
                        }
                    }
            }
        }

    /**
     * A match needs installed state, the same tool id and an identical build number; among several
     * matches the earliest in list order wins.
     */
    private fun List<Pair<RemoteChannelId, ToolDescriptionDto>>.findInstalledTool(toolId: ApplicationType, buildNumber: BuildNumber) = firstOrNull { (_, toolDescription) ->
        toolDescription.state.isInstalled &&
            toolDescription.toolId == toolId &&
            toolDescription.buildNumber == buildNumber
    }

    /**
     * The port the IDE backend listens on inside the container: the lowest exposed container port
     * that the container publishes on the host, so that the client can reach it, other than the
     * running agent's own.
     */
    private suspend fun retrieveIdeBackendPort(devcontainer: Devcontainer, agentPort: Int?): Int {
        // Waits past the Initial placeholder, so a port is chosen only from a real inspect result.
        val inspect = devcontainer.inspectInfo.first { it !is InspectContainerResult.Initial }
        check(inspect is InspectContainerResult.Success) { "Devcontainer $devcontainer could not be inspected" }
        // Example: ports 5990 and 8080 each have a host binding, 9000 has none, and the agent port
        // is 5990; 9000 is dropped for lacking bindings and 5990 as the agent's, leaving 8080.
        return inspect.content.networkSettings.ports.filterValues { it.isNotEmpty() }.keys.map { it.port }.filter { it != agentPort }.minOrNull()
            ?: error("Devcontainer $devcontainer publishes no port for the IDE backend")
    }

    /**
     * An exact latest-build match returns at once. Otherwise the last version in list order with
     * the same major number wins, because each such version overwrites `bestCandidate`. Example:
     * requesting 233.1234 among latest builds 233.2000 and 233.1500 gives the 233.1500 version.
     * Null when no major matches.
     */
    private fun AvailableVersions.findVersionAndBuild(buildNumber: BuildNumber) = run {
        var bestCandidate: AvailableVersions.Version? = null

        for (version in versions) {
            if (version.latestBuild.id == buildNumber) return@run version
            if (version.latestBuild.id.majorVersion == buildNumber.majorVersion) {
                bestCandidate = version
            }
        }
        // Reached only without an exact match, and logged even when `bestCandidate` is null.
        Logger.debug("Could not find exact tool version $buildNumber declared in devcontainer, falling back for version with same major build: $bestCandidate")
        bestCandidate
    }
}
