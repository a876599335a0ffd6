package com.jetbrains.toolbox.docker.cli

import com.jetbrains.toolbox.docker.ContainerInspectRecord
import com.jetbrains.toolbox.docker.ContainerLsFilter
import com.jetbrains.toolbox.docker.ContainerLsRecord
import com.jetbrains.toolbox.docker.ImageInspectRecord
import com.jetbrains.toolbox.docker.cli.output.CliContainerInspectRecord
import com.jetbrains.toolbox.docker.cli.output.CliContainerLsRecord
import com.jetbrains.toolbox.docker.cli.output.CliImageInspectRecord
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Unknown keys are ignored so the records need only declare the fields they read.
 */
private val json = Json { ignoreUnknownKeys = true }
/**
 * Decodes one JSON object. The inspect decoders below expect a JSON array.
 */
fun String.decodeAsDockerPsRecord(): ContainerLsRecord {
  return json.decodeFromString(CliContainerLsRecord.serializer(), this)
}

fun String.decodeDockerInspectOutput(): List<ContainerInspectRecord> {
  return json.decodeFromString(ListSerializer(CliContainerInspectRecord.serializer()), this)
}

fun String.decodeDockerInspectImageOutput(): List<ImageInspectRecord> {
  return json.decodeFromString(ListSerializer(CliImageInspectRecord.serializer()), this)
}

private fun ContainerLsFilter.toCliArguments(): List<String> {
  return when (this) {
    is ContainerLsFilter.Label -> {
      // Only a label with a value is quoted, as "key=value". A bare key matches the label whatever
      // its value.
      val filterLabelValue = if (value != null) "\"$key=$value\"" else key
      listOf("--filter", "label=$filterLabelValue")
    }
  }
}
