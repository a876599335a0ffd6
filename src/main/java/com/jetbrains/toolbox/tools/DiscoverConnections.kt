/*
 * Logs the reported IDE connections at trace level, then runs discovery on each one in turn, in
 * list order.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.station.comms.services.IdeConnection
import org.tinylog.kotlin.Logger

internal suspend fun ToolProcessManagerImpl.discoverConnections(connections: List<IdeConnection>) {
    Logger.trace("Discover $connections")
    connections.forEach { discovery(it) }
}
