package com.jetbrains.toolbox.docker.cli.output

import com.jetbrains.toolbox.docker.ContainerInspectRecord
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Command: docker container inspect
@Suppress("unused")
@kotlinx.serialization.Serializable
data class CliContainerInspectRecord(
    @SerialName("Id")
    override val id: String,
    @SerialName("Image")
    override val image: String,
    @SerialName("State")
    override val state: CliState,
    @SerialName("Config")
    override val config: CliConfig,
    @SerialName("NetworkSettings")
    override val networkSettings: CliNetworkSettings
) : ContainerInspectRecord {
    /**
     * Only isRunning belongs to the shared State contract. Status, paused and restarting are read
     * only for this CLI record.
     */
    @Serializable
    data class CliState(
        @SerialName("Status")
        val status: String,
        @SerialName("Running")
        override val isRunning: Boolean,
        @SerialName("Paused")
        val isPaused: Boolean,
        @SerialName("Restarting")
        val isRestarting: Boolean
    ) : ContainerInspectRecord.State

    /**
     * Docker reports Env as a list of "KEY=VALUE" strings rather than a JSON object, so this field
     * needs its own serializer to become a map.
     */
    @Serializable
    data class CliConfig(
        @SerialName("Env")
        @Serializable(with = MapSerializerAsEnvList::class)
        override val env: Map<String, String>,
        @SerialName("Labels")
        override val labels: Map<String, String>
    ) : ContainerInspectRecord.Config

    /**
     * Docker keys Ports by exposed port, such as "80/tcp", and each key maps to that port's host
     * bindings; a port that is exposed but not published has null there, read as no bindings.
     */
    @Serializable
    data class CliNetworkSettings(
        @SerialName("Ports")
        @Serializable(with = PortBindingsSerializer::class)
        override val ports: Map<CliExposedPort, List<CliBinding>>
    ) : ContainerInspectRecord.NetworkSettings
}
