/*
 * Defines an endpoint and the serializable request and response pair for a log-fetching service,
 * where the request has no fields and the response carries a nullable log file path.
 */
package com.intellij.station.comms.common.services

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.Serializable

/**
 * Metainfo for a service that provides Toolbox app logs.
 */
object RequestToolboxLogsMetaInfo : KotlinServiceMetaInfo<RequestToolboxLogsMetaInfo.RequestLogs, RequestToolboxLogsMetaInfo.LogsResponse>(
  RequestLogs.serializer(),
  LogsResponse.serializer(),
) {
  override val endpoint: String = "/remoteDev/getLogs"

  @Serializable
  object RequestLogs

  /**
   * pathToLogFile may be null, so a response can carry no path; although private, it is still
   * serialized.
   */
  @Serializable
  data class LogsResponse(private val pathToLogFile: String?)
}
