/*
 * Registers the project popup endpoint with a ProjectPopupRequest serializer and a Unit serializer
 * for the reply, so callers send a position and get no response data.
 */
package com.intellij.station.comms.common.services

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.builtins.serializer

object ProjectPopupService : KotlinServiceMetaInfo<ProjectPopupRequest, Unit>(ProjectPopupRequest.serializer(), Unit.serializer()) {
  override val endpoint = "/test/station/projectPopup"
}
