/*
 * Serializable payload that describes the client's OS, architecture, Toolbox build and requested
 * tools; the build number goes under the JSON key "toolboxVersion".
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.BuildNumber
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseSettingsRequest(
    val os: String,
    val osVersion: String,
    val arch: String,
    @SerialName("toolboxVersion")
    val toolboxBuildNumber: BuildNumber,
    private val tools: List<AppTypeAndBuild>,
    private val batch: Boolean
)
