/*
 * Describes the focus endpoint: a request saying whether the user started it, with an optional
 * project path, answered by a success flag.
 */
package com.intellij.station.comms.common.services

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.Serializable

object RequestFocusMetaInfo : KotlinServiceMetaInfo<RequestFocusMetaInfo.FocusRequest, RequestFocusMetaInfo.FocusResponse>(RequestFocusMetaInfo.FocusRequest.serializer(), RequestFocusMetaInfo.FocusResponse.serializer()) {

  /**
   * projectPath defaults to null, so callers may leave it out; both fields are private but still
   * serialized.
   */
  @Serializable
  data class FocusRequest(
    private val userInitiated: Boolean,
    private val projectPath: String? = null
  )

  @Serializable
  data class FocusResponse(
    val success: Boolean
  )

  override val endpoint = "/focus"
}
