package com.intellij.station.comms.common.services.remoteDev

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo

/**
 * Provides a method for IDE to send messages to Toolbox app.
 */
object ClientRemoteConnectionService :
  KotlinServiceMetaInfo<ClientToToolboxMessage, ToolboxToClientMessage>(ClientToToolboxMessage.serializer(), ToolboxToClientMessage.serializer()) {
  /**
   * Requests on this path are ClientToToolboxMessage and replies are ToolboxToClientMessage.
   */
  override val endpoint: String = "/remoteDev/clientConnection"
}
