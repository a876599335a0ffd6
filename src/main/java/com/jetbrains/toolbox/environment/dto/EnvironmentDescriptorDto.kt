/*
 * A kotlinx.serialization model of an environment descriptor: top-level flags plus a nested Tools
 * section with permission flags, tool locations and allow/disallow filters keyed by application
 * type. Only ToolLocation.path and ToolFilter.type have no defaults, so a missing key anywhere
 * else deserializes to null, or to 0 for levels.
 */
package com.jetbrains.toolbox.environment.dto

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okio.Path

/**
 * The nullable Booleans keep an absent key (null) distinct from an explicit false.
 */
@Serializable
data class EnvironmentDescriptorDto(
    @SerialName("tools")
    val tools: Tools? = null,

    @SerialName("allowPortForwarding")
    val allowPortForwarding: Boolean? = null
) {

    @Serializable
    data class Tools(
        @SerialName("allowInstallation")
        val allowInstallation: Boolean? = null,

        @SerialName("allowUpdate")
        val allowUpdate: Boolean? = null,

        @SerialName("allowUninstallation")
        val allowUninstallation: Boolean? = null,

        @SerialName("allowLogCollection")
        val allowLogCollection: Boolean? = null,

        @SerialName("location")
        val location: Collection<ToolLocation>? = null,

        @SerialName("allowed")
        val allowed: Collection<ToolFilter>? = null,

        @SerialName("disallowed")
        val disallowed: Collection<ToolFilter>? = null,
    )

    /**
     * The path is read and written through OkioPathSerializer; levels has no SerialName, so its
     * key is the property name.
     */
    @Serializable
    data class ToolLocation(
        @SerialName("path")
        @Serializable(with = OkioPathSerializer::class)
        val path: Path,

        val levels: Int = 0
    )

    /**
     * An omitted builds key leaves builds null, which is not the same value as an empty list.
     */
    @Serializable
    data class ToolFilter(
        @SerialName("type")
        val type: ApplicationType,

        @SerialName("builds")
        val builds: Collection<BuildNumber>? = null
    )

}
