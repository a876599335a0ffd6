/*
 * Decodes one container listing record from the JSON keys ID, Names and Status into a
 * ContainerLsRecord.
 */
package com.jetbrains.toolbox.docker.cli.output

import com.jetbrains.toolbox.docker.ContainerLsRecord
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Names is nullable, so a record whose Names value is null still decodes.
 */
@Serializable
data class CliContainerLsRecord(
  @SerialName("ID") override val id: String,
  @SerialName("Names") override val names: String?,
  @SerialName("Status") val status: String,
) : ContainerLsRecord
