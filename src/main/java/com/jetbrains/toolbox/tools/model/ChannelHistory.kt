/*
 * Serializable record of a channel's builds, tool builds, install source and install time; every
 * field has a default, so data missing any field still decodes.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
data class ChannelHistory(
    val builds: List<BuildNumber> = emptyList(),
    val toolBuilds: List<ToolBuild> = emptyList(),
    val source: InstallSource = InstallSource.Unknown,
    @Serializable(InstantIso8601Serializer::class) val installedAt: Instant = Instant.DISTANT_PAST,
) {
    object Factory {}
}
