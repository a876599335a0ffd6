package com.intellij.station.comms.common.services.remoteDev

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The service to collect logs.
 *
 * Request: true if the file manager should open with the generated file selected.
 * Response: progress reports (`IndeterminateProgress`, `Progress`) or the result (`Success`, `Error`).
 */
object LogCollectionServiceMetaInfo : KotlinServiceMetaInfo<
        LogCollectionServiceMetaInfo.Request,
        LogCollectionServiceMetaInfo.Response>
  (Request.serializer(),
   Response.serializer()) {
  /**
   * Property names are serialized as written, so renaming showInFileBrowser changes the wire
   * format.
   */
  @Serializable
  data class Request(val showInFileBrowser: Boolean)

  @Serializable
  sealed interface Response {
    @Serializable
    @SerialName("indeterminateProgress")
    data class IndeterminateProgress(val text: String?) : Response

    @Serializable
    @SerialName("progress")
    data class Progress(val value: Float, val text: String?) : Response

    @Serializable
    @SerialName("success")
    data class Success(val pathToLogFile: String,
                       val fileBrowserShown: Boolean) : Response

    @Serializable
    @SerialName("error")
    data class Error(val message: String) : Response
  }

  override val endpoint: String
    get() = "/remoteDev/collectLogs"
}
