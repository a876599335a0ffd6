/*
 * Serializable pair of the Toolbox executable path and the machine config path, stored as JSON
 * under the annotated key names.
 */
package com.jetbrains.toolbox.enterprise.fleet

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseFleetInfo(
    @SerialName("jetbrains.tbe.auth")
    private val toolboxExecutablePath: String,
    @SerialName("jetbrains.tbe.trust")
    private val machineConfigPath: String
)
