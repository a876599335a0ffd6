/*
 * Describes how a personal parameter is delivered, as an environment variable or a file at a mount
 * path, in a sealed hierarchy that kotlinx.serialization encodes polymorphically.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class PersonalParameterMapping {
    abstract val parameterId: String

    @Serializable
    @SerialName("RdPersonalParameterMapping.EnvVarParameter")
    data class EnvVarParameter(val envName: String, override val parameterId: String): PersonalParameterMapping()

    @Serializable
    @SerialName("RdPersonalParameterMapping.FileParameter")
    data class FileParameter(val mntPath: String, override val parameterId: String): PersonalParameterMapping()
}
