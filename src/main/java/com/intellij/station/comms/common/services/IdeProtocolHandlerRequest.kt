package com.intellij.station.comms.common.services

import kotlinx.serialization.Serializable

/**
 * A request to process the custom protocol URI as if it came from the OS directly.
 *
 * @property uri The valid URI such as `jetbrains://<ide_name>/navigate/reference?project=key&path=path/to/entity`.
 */
@Serializable
data class IdeProtocolHandlerRequest(
  private val uri: String
) {
}
