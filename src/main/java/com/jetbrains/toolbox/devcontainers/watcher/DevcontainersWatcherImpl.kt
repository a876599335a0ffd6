package com.jetbrains.toolbox.devcontainers.watcher

import com.jetbrains.toolbox.devcontainers.ConfigParseResult
import com.jetbrains.toolbox.devcontainers.DevcontainerConfig
import com.jetbrains.toolbox.devcontainers.InspectContainerResult
import com.jetbrains.toolbox.docker.ContainerInspectRecord
import com.jetbrains.toolbox.docker.DockerEngine
import com.jetbrains.toolbox.docker.getFileContentFromContainer
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

internal val USUAL_CONTAINERS_POLL_INTERVAL: Duration = 10.toDuration(DurationUnit.SECONDS)
internal val MAXIMUM_CONTAINERS_POLL_INTERVAL: Duration = 80.toDuration(DurationUnit.SECONDS)
internal val INSPECT_CONTAINER_INTERVAL: Duration = 5.toDuration(DurationUnit.SECONDS)

private val json = Json {
    // Config keys that DevcontainerConfig does not model are skipped instead of failing the whole
    // decode.
    ignoreUnknownKeys = true
}

// Re-parses the devcontainer config whenever a new inspection result arrives, dropping outdated parses.
internal suspend fun CoroutineScope.parseConfig(
    dockerEngine: DockerEngine,
    inspectionFlow: StateFlow<InspectContainerResult>,
): StateFlow<ConfigParseResult> =
    inspectionFlow.mapLatest { inspectionResult ->
        when (inspectionResult) {
            InspectContainerResult.Initial -> ConfigParseResult.Initial
            is InspectContainerResult.Failed -> ConfigParseResult.InspectionFailed
            is InspectContainerResult.Success -> try {
                // Failures while reading or decoding the file become a ParsingError value, so the
                // resulting flow keeps emitting.
                parseConfig(dockerEngine, inspectionResult.content).also {
                    Logger.trace("Successfully parsed devcontainers config file")
                }
            } catch (e: Exception) {
                Logger.trace("Failed to parse devcontainer config file: $e")
                // localizedMessage can be null, so toString() guarantees a non-null message.
                ConfigParseResult.ParsingError(e.localizedMessage ?: e.toString())
            }
        }
    }.stateIn(this)

private suspend fun parseConfig(
    dockerEngine: DockerEngine,
    dockerInspectItem: ContainerInspectRecord,
): ConfigParseResult {
    // A blank id is rejected before any Docker call, because the file is read from the container
    // by this id.
    val containerId = dockerInspectItem.id.takeIf { it.isNotBlank() }
        ?: return ConfigParseResult.InvalidConfiguration("Container id is blank in `docker inspect` response")
    val configPath = dockerInspectItem.config.env["DEVCONTAINER_CONFIG_PATH"]
    // An empty value is treated the same as a missing variable.
    if (configPath.isNullOrEmpty()) {
        Logger.trace("DEVCONTAINER_CONFIG_PATH env is absent in Docker container $containerId")
        return ConfigParseResult.InvalidConfiguration("DEVCONTAINER_CONFIG_PATH env is absent")
    }
    Logger.trace("DEVCONTAINER_CONFIG_PATH env is set to $configPath in Docker container $containerId")
    val configFileContent: String = dockerEngine.getFileContentFromContainer(containerId, configPath)
    // The lambda form builds this string only when trace logging is enabled.
    Logger.trace { "Devcontainer config file content: $configFileContent" }
    // Throws on malformed JSON or missing required fields; the caller maps that to ParsingError.
    val config = json.decodeFromString(DevcontainerConfig.serializer(), configFileContent)
    return ConfigParseResult.Success(config)
}
