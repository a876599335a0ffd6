package com.intellij.station.comms.common.services

import kotlinx.serialization.Serializable

/**
 * The execution result of the [IdeProtocolHandlerService].
 *
 * @property exitCode If zero, the URI was successfully processed, the non-zero code means some failure.
 * @property message The textual explanation of the exit code, or `null`.
 */
@Serializable
data class IdeProtocolHandlerResponse(
  val exitCode: Int,
  val message: String?
) {
}
