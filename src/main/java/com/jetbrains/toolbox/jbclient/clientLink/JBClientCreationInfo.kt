/*
 * Groups the uid, backend and local agent URIs, and IntelliJ client version needed to create a
 * connection handle.
 */
package com.jetbrains.toolbox.jbclient.clientLink

import com.jetbrains.toolbox.gateway.ToolCounterpart
import java.net.URI

class JBClientCreationInfo(
  val uid: String,
  val backendConnectionUri: URI,
  val localAgentConnectionUri: URI,
  val version: ToolCounterpart.IntelliJToolCounterpart
)
