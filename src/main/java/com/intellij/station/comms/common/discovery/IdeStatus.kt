/*
 * Discovery message reporting UI-thread responsiveness, open projects and optional remote-dev
 * state, serialized under the "ide-status" name, plus milliseconds until the next status.
 */
package com.intellij.station.comms.common.discovery

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ide-status")
data class IdeStatus(
    val untilNextStatusMS: Long,
    val isUiThreadResponsive: Boolean,
    val openProjects: List<Project>,
    val intellijRemoteDevStatus: IntelliJRemoteDevStatus? = null
) : DiscoveryMessage {
    /**
     * Private name is still serialized as a constructor property; path may be null.
     */
    @Serializable
    data class Project(
        private val name: String,
        val path: String?
    )
}
