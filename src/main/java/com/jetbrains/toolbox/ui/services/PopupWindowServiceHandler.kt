/*
 * Handles an IDE's request to open a project popup. The tool manager first resolves the calling
 * IDE to a channel, and the popup for that channel is then shown at the requested screen point on
 * the Swing thread.
 */
package com.jetbrains.toolbox.ui.services

import com.intellij.station.comms.common.StationHttpException
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.services.ProjectPopupRequest
import com.intellij.station.comms.common.services.ProjectPopupService
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.PopupWindows
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.station.comms.services.StationRestServiceHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

class PopupWindowServiceHandler(
  private val popupWindows: PopupWindows,
  private val toolManager: ToolManager,
  discoveryService: DiscoveryService,
) : StationRestServiceHandler<ProjectPopupRequest, Unit>(discoveryService) {
  override val metaInfo: ServiceMetaInfo<ProjectPopupRequest, Unit> = ProjectPopupService

  override suspend fun handle(request: ProjectPopupRequest, fromIde: IdeConnection) {
    // An IDE that the tool manager can't map to a channel gets an HTTP 404 error instead of a
    // popup.
    val channel = toolManager.tryFindChannelId(fromIde)
                  ?: throw StationHttpException(404, "Can't detect channel for a given IDE")

    // The popup is UI work, so it runs on the Swing dispatcher, and handle suspends until
    // showProjectPopup returns.
    withContext(Dispatchers.Swing) {
      popupWindows.showProjectPopup(channel.value, Point(request.positionX, request.positionY))
    }
  }

}
