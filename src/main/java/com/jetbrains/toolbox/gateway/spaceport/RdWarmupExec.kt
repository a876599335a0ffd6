/*
 * Serializable record of an id, IDE type, VCS data and a nullable finish time.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class RdWarmupExec(
    val id: String,
    val finishedAt: Datetime?,
    val ideType: IdeType,
    val vcsData: WarmupVcsData,
)
