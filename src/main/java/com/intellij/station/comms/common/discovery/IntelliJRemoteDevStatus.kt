/*
 * Remote-dev session details carried optionally inside IdeStatus: join link, controller activity
 * and background-task state.
 */
package com.intellij.station.comms.common.discovery

import kotlinx.serialization.Serializable

@Serializable
data class IntelliJRemoteDevStatus(
    val joinLink: String,
    val isControllerConnected: Boolean,
    val secondsSinceLastControllerActivity: Long,
    val backgroundTasksRunning: Boolean
)
