/*
 * Polls Docker for containers carrying the devcontainer label and keeps one DevcontainerImpl per
 * container id. The current list is published through state. Each newly seen container gets its
 * own scope, which runs an inspect flow every five seconds and a config flow derived from it. When
 * a container stops being listed, its entry is dropped and its scope is cancelled. Polling pauses
 * while the background state is true. After each poll, WatcherState sets the delay: 10 seconds
 * after a success, and doubling up to 80 seconds across consecutive failures.
 */
package com.jetbrains.toolbox.devcontainers.watcher

import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.devcontainers.ConfigParseResult
import com.jetbrains.toolbox.devcontainers.Devcontainer
import com.jetbrains.toolbox.devcontainers.DevcontainerConfig
import com.jetbrains.toolbox.devcontainers.DevcontainerImpl
import com.jetbrains.toolbox.devcontainers.InspectContainerResult
import com.jetbrains.toolbox.docker.ContainerInspectRecord
import com.jetbrains.toolbox.docker.ContainerLsFilter
import com.jetbrains.toolbox.docker.DockerEngine
import com.jetbrains.toolbox.docker.getFileContentFromContainer
import com.jetbrains.toolbox.logPrefixContext
import java.util.concurrent.ConcurrentHashMap
import kotlin.ranges.coerceAtMost
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

/**
 * [DevcontainersWatcherImpl] creates and manages devcontainers based on containers on the local machine by creating [Devcontainer] for each one.
 * It continuously checks for containers, identified by their `com.intellij.devcontainer.id` label.
 */
class DevcontainersWatcherImpl(
    private val dockerEngine: DockerEngine,
    private val backgroundTaskScheduler: BackgroundTaskScheduler,
    coroutineScope: CoroutineScope,
) : DevcontainersWatcher {

    /**
     * Runs on Dispatchers.IO so Docker calls stay off the caller's thread; the name labels the
     * watcher's coroutines.
     */
    private val childWatcherScope = coroutineScope + SupervisorJob() + Dispatchers.IO + CoroutineName("DevcontainersWatcher")
    /**
     * Reused across polls, so a container that stays listed keeps the same object and the same
     * running flows.
     */
    private val devcontainers = ConcurrentHashMap<String, DevcontainerImpl>()
    /**
     * Holds the scope to cancel when a container disappears; it is filled only for the entry that
     * won putIfAbsent.
     */
    private val inspectScopes = ConcurrentHashMap<String, CoroutineScope>()
    /**
     * Read and written only inside the polling loop, after each poll attempt.
     */
    private var watcherState: WatcherState = WatcherState.Initial

    /**
     * Empty until the first successful listing.
     */
    private val _state = MutableStateFlow<List<Devcontainer>>(emptyList())
    override val state: StateFlow<List<Devcontainer>> = _state

    /** This state reflects the health of the last invocation of listing the containers and controls the polling rate */
    private sealed interface WatcherState {
        /**
         * The delay applied after a poll that ended in this state.
         */
        val pollAttemptDelay: Duration

        fun onFailure(): WatcherState
        /**
         * Any success resets to the fixed interval, however many failures came before.
         */
        fun onSuccess(): WatcherState = Success

        data object Initial : WatcherState {
            override val pollAttemptDelay: Duration = Duration.ZERO
            override fun onFailure(): WatcherState = Failure(USUAL_CONTAINERS_POLL_INTERVAL)
        }

        data object Success : WatcherState {
            override val pollAttemptDelay: Duration = USUAL_CONTAINERS_POLL_INTERVAL
            override fun onFailure(): WatcherState = Failure(USUAL_CONTAINERS_POLL_INTERVAL)
        }

        data class Failure(override val pollAttemptDelay: Duration) : WatcherState {
            /**
             * Consecutive failures double the delay up to the cap: 10, 20, 40, 80, 80 seconds.
             */
            override fun onFailure(): WatcherState = Failure((pollAttemptDelay * 2).coerceAtMost(MAXIMUM_CONTAINERS_POLL_INTERVAL))
        }
    }

    init {
        Logger.debug("Starting devcontainers watcher")
        childWatcherScope.launch(logPrefixContext("Docker watcher")) {
            while (true) {
                try {
                    // Suspends until the background flag is false, so no listing happens while the
                    // app is in the background; it returns at once if already false.
                    backgroundTaskScheduler.backgroundState.first { !it }

                    Logger.trace("Looking for devcontainers")
                    // all = true includes stopped containers, so they stay listed and can report a
                    // Stopped status.
                    val containers = dockerEngine.listContainers(
                        all = true,
                        filters = listOf(ContainerLsFilter.Label("com.intellij.devcontainer.id"))
                    )

                    val currentContainers = containers.map { container ->
                        devcontainers[container.id] ?: run {
                            // The inspect and parse flows run in a child of the watcher loop's scope,
                            // which is cancelled once the container is no longer listed.
                            val inspectScope = this + Job(coroutineContext[Job])
                            // stateIn without an initial value suspends until the first inspect
                            // result, so adding a new container waits for its first inspection and
                            // its first parse.
                            val updates = createInspectInfoFlow(inspectScope, dockerEngine, container.id, INSPECT_CONTAINER_INTERVAL)
                            val devcontainer = DevcontainerImpl(
                                id = container.id,
                                presentableName = container.names.orEmpty(),
                                inspectInfo = updates,
                                config = inspectScope.parseConfig(dockerEngine, updates)
                            )
                            // putIfAbsent keeps only one entry per id; a losing entry has its
                            // scope cancelled so its flows stop.
                            val existingDevcontainer = devcontainers.putIfAbsent(container.id, devcontainer)
                            if (existingDevcontainer == null) inspectScopes[container.id] = inspectScope else inspectScope.cancel()
                            existingDevcontainer ?: devcontainer
                        }
                    }

                    Logger.trace(if (currentContainers.isEmpty()) { "No devcontainers found" } else { "Devcontainers found: $currentContainers" })

                    // Containers no longer listed drop out of the state and of
                    // `devcontainers`, and their inspect flows are cancelled.
                    val currentIds = containers.map { it.id }.toSet()
                    (devcontainers.keys - currentIds).forEach { id ->
                        devcontainers.remove(id)
                        // Cancelling the scope stops both the inspect flow and the config flow for
                        // that container.
                        inspectScopes.remove(id)?.cancel()
                    }
                    // Published in the order Docker listed the containers, with removals already
                    // applied.
                    _state.value = currentContainers

                    watcherState = watcherState.onSuccess()
                } catch (ex: Exception) {
                    // The first failure after a start or a success logs at debug; repeated
                    // failures log at trace.
                    when (watcherState) {
                        WatcherState.Initial -> Logger.debug(ex, "Failed to start watching for Devcontainers")
                        WatcherState.Success -> Logger.debug(ex, "Error listing Devcontainers")
                        is WatcherState.Failure -> Logger.trace(ex, "Error listing Devcontainers")
                    }

                    watcherState = watcherState.onFailure()
                }

                // The delay comes after watcherState is updated, so it reflects the poll that just
                // finished.
                delay(watcherState.pollAttemptDelay)
            }
        }
    }

    /**
     * Each inspect error is sent as a Failed value instead of ending the flow, so the flow keeps
     * emitting until its scope is cancelled. stateIn makes it hot inside the given scope.
     */
    private suspend fun createInspectInfoFlow(coroutineScope: CoroutineScope, dockerEngine: DockerEngine, containerId: String, interval: Duration): StateFlow<InspectContainerResult> =
        channelFlow {
            backgroundTaskScheduler.runRepeatingTask(BackgroundTaskScheduler.TaskSchedule.Strict(interval)) {
                try {
                    send(InspectContainerResult.Success(dockerEngine.inspectContainer(containerId)))
                } catch (ex: Exception) {
                    send(InspectContainerResult.Failed(ex.localizedMessage ?: ex.toString()))
                }
            }
        }.stateIn(coroutineScope)
}

/**
 * Steady polling interval, also the first delay after a failure.
 */
internal val USUAL_CONTAINERS_POLL_INTERVAL: Duration = 10.toDuration(DurationUnit.SECONDS)
/**
 * Upper bound for the doubling backoff.
 */
internal val MAXIMUM_CONTAINERS_POLL_INTERVAL: Duration = 80.toDuration(DurationUnit.SECONDS)
internal val INSPECT_CONTAINER_INTERVAL: Duration = 5.toDuration(DurationUnit.SECONDS)

/**
 * Unknown keys are ignored, so config files with fields that DevcontainerConfig lacks still
 * decode.
 */
private val json = Json {
    ignoreUnknownKeys = true
}

// Re-parses the devcontainer config whenever a new inspection result arrives, dropping outdated parses.
internal suspend fun CoroutineScope.parseConfig(
    dockerEngine: DockerEngine,
    inspectionFlow: StateFlow<InspectContainerResult>,
): StateFlow<ConfigParseResult> =
    inspectionFlow.mapLatest { inspectionResult ->
        when (inspectionResult) {
            // No inspection yet means no parse yet; a failed inspection yields InspectionFailed
            // without reading any file.
            InspectContainerResult.Initial -> ConfigParseResult.Initial
            is InspectContainerResult.Failed -> ConfigParseResult.InspectionFailed
            is InspectContainerResult.Success -> try {
                // Errors from reading the file or from decoding JSON both end in ParsingError
                // carrying the exception message.
                parseConfig(dockerEngine, inspectionResult.content).also {
                    Logger.trace("Successfully parsed devcontainers config file")
                }
            } catch (e: Exception) {
                Logger.trace("Failed to parse devcontainer config file: $e")
                ConfigParseResult.ParsingError(e.localizedMessage ?: e.toString())
            }
        }
    }.stateIn(this)

/**
 * Locates the config file through the container's environment and decodes it from inside the
 * container.
 */
private suspend fun parseConfig(
    dockerEngine: DockerEngine,
    dockerInspectItem: ContainerInspectRecord,
): ConfigParseResult {
    // A blank id yields InvalidConfiguration before any Docker call is made.
    val containerId = dockerInspectItem.id.takeIf { it.isNotBlank() }
        ?: return ConfigParseResult.InvalidConfiguration("Container id is blank in `docker inspect` response")
    val configPath = dockerInspectItem.config.env["DEVCONTAINER_CONFIG_PATH"]
    // Null and empty paths are both treated as absent.
    if (configPath.isNullOrEmpty()) {
        Logger.trace("DEVCONTAINER_CONFIG_PATH env is absent in Docker container $containerId")
        return ConfigParseResult.InvalidConfiguration("DEVCONTAINER_CONFIG_PATH env is absent")
    }
    Logger.trace("DEVCONTAINER_CONFIG_PATH env is set to $configPath in Docker container $containerId")
    // Reads the file from inside the container; any exception propagates to the caller, which
    // wraps it in ParsingError.
    val configFileContent: String = dockerEngine.getFileContentFromContainer(containerId, configPath)
    Logger.trace { "Devcontainer config file content: $configFileContent" }
    // Malformed or mismatched JSON throws here and is handled the same way as a read failure.
    val config = json.decodeFromString(DevcontainerConfig.serializer(), configFileContent)
    return ConfigParseResult.Success(config)
}
