package com.jetbrains.toolbox.docker.cli.output

import com.jetbrains.toolbox.docker.ImageInspectRecord
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Command: docker image inspect
@Serializable
data class CliImageInspectRecord(
    @SerialName("Architecture")
    override val architecture: String,
    @SerialName("Os")
    override val os: String
) : ImageInspectRecord
