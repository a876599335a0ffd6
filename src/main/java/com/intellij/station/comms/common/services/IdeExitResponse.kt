package com.intellij.station.comms.common.services

import kotlinx.serialization.Serializable

/**
 * The execution result of the [IdeExitService].
 *
 * @property immediate If `true`, the IDE was closed quickly enough to send back the [IdeExitResponse].
 */
@Serializable
data class IdeExitResponse(
  private val immediate: Boolean
) {
}
