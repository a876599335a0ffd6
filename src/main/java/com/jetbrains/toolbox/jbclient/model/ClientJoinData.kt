package com.jetbrains.toolbox.jbclient.model

import com.jetbrains.toolbox.gateway.ToolCounterpart
import java.net.URI

/**
 * Data needed to join a client.
 *
 * @property version selected version of the IDE
 * @property joinLink join link obtained from the client
 * @property token optional token
 */
internal class ClientJoinData(
  val version: ToolCounterpart.IntelliJToolCounterpart,
  val joinLink: URI,
  val token: String?,
)
