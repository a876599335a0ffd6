/*
 * Pairs a port number with its protocol as an ExposedPort.
 */
package com.jetbrains.toolbox.docker.cli.output

import com.jetbrains.toolbox.docker.ExposedPort
import kotlinx.serialization.Serializable

/**
 * ExposedPortAsStringSerializer handles serialization, which, going by its name, uses a string
 * form rather than a JSON object.
 */
@Serializable(with = ExposedPortAsStringSerializer::class)
data class CliExposedPort(override val port: Int, val protocol: String) : ExposedPort
