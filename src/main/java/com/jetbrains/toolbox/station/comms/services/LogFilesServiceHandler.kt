package com.jetbrains.toolbox.station.comms.services

import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.services.RequestToolboxLogsMetaInfo
import com.jetbrains.toolbox.logsDirectory
import org.tinylog.kotlin.Logger

/**
 * Tells a connected IDE where the app's log file is, so that it can add it to its own logs.
 */
class LogFilesServiceHandler(discoveryService: DiscoveryService) :
  StationRestServiceHandler<RequestToolboxLogsMetaInfo.RequestLogs, RequestToolboxLogsMetaInfo.LogsResponse>(discoveryService) {
  override val metaInfo: ServiceMetaInfo<RequestToolboxLogsMetaInfo.RequestLogs, RequestToolboxLogsMetaInfo.LogsResponse> =
    RequestToolboxLogsMetaInfo

  override suspend fun handle(request: RequestToolboxLogsMetaInfo.RequestLogs, fromIde: IdeConnection): RequestToolboxLogsMetaInfo.LogsResponse {
    Logger.info("Log files requested by ${fromIde.productCode} (pid ${fromIde.pid})")
    return RequestToolboxLogsMetaInfo.LogsResponse(logsDirectory.resolve("toolbox.latest.log").toString())
  }
}
