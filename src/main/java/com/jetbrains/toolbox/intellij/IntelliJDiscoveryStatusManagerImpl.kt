/*
 * Tracks the live status of each connected IDE process, keyed by its Pid, and asks a chosen IDE to
 * exit. The status flow rebuilds its whole map whenever the discovery service reports a new
 * connection list. One listener coroutine runs per connection and pushes status or timeout entries
 * into a shared channel. Those entries are folded into a growing map. Shutdown looks the
 * connection up in the discovery service's current list and sends an exit request through the
 * client built for it.
 */
package com.jetbrains.toolbox.intellij

import com.intellij.station.comms.common.services.IdeExitRequest
import com.intellij.station.comms.common.services.IdeExitService
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.station.comms.services.ToolboxStationServicesClientProvider
import com.jetbrains.toolbox.tools.WellKnownApplications
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import org.tinylog.kotlin.Logger

internal class IntelliJDiscoveryStatusManagerImpl(
    private val discoveryService: DiscoveryService,
    private val toolManager: ToolManager,
    private val clientProvider: ToolboxStationServicesClientProvider,
    scope: CoroutineScope,
) : IntelliJDiscoveryStatusManager {
    /**
     * transformLatest cancels the listeners for the previous connection list. runningFold first
     * emits emptyMap, so after each list change the map starts empty and fills as statuses arrive.
     * A later pair for the same Pid replaces the earlier one.
     */
    override val status: StateFlow<Map<Pid, IntelliJDiscoveryStatusManager.Companion.Status>> =
        discoveryService.connectionsFlow.transformLatest { connections ->
            emitAll(channelFlow<Pair<Pid, IntelliJDiscoveryStatusManager.Companion.Status>> {
                connections.forEach { conn ->
                    launch { listenToToolStatus(this@channelFlow, conn) }
                }
            }.runningFold(emptyMap()) { map, connPairs ->
                map + connPairs
            })
        }.stateIn(scope, SharingStarted.Lazily, emptyMap())

    /**
     * Returns once the status stream closes normally or a status comes too late. If the stream
     * closes with an error, that error is rethrown.
     */
    private suspend fun listenToToolStatus(
        channel: SendChannel<Pair<Pid, IntelliJDiscoveryStatusManager.Companion.Status>>,
        conn: IdeConnection
    ) = coroutineScope {
        val pid = Pid(conn.pid)
        // An infinite timeout means the first status may take any amount of time to arrive.
        var timeoutDuration: Duration = Duration.INFINITE
        // With buffer(0) the status channel holds no backlog, so each status is handed straight to
        // the select below.
        val values = discoveryService.ideStatus(conn).filterNotNull().buffer(0).produceIn(this)

        // Falls back to the unknown application when the channel id, its state or its tool cannot
        // be found.
        val appType = toolManager.tryFindChannelId(conn)?.let { toolManager.channelState[it]?.value }?.tool?.toolId
            ?: WellKnownApplications.unknown
        // Keep selecting until the status channel is closed or the next status does not arrive in time
        while (
            select {
                values.onReceiveCatching {
                    if (it.isSuccess) {
                        val connectionStatus = it.getOrThrow()
                        // Each status sets the deadline for the next one; for example, 5000 ms
                        // gives the IDE five seconds before a Timeout is emitted.
                        timeoutDuration = connectionStatus.untilNextStatusMS.toDuration(DurationUnit.MILLISECONDS)
                        channel.send(
                            pid to IntelliJDiscoveryStatusManager.Companion.Status.Value(
                                connectionStatus,
                                appType,
                                BuildNumber(conn.toolVersion),
                            )
                        )
                    }
                    // A closed result ends the loop; any other result keeps it running.
                    if (it.isClosed) {
                        it.exceptionOrNull()?.let { e -> throw e }
                        false
                    } else {
                        true
                    }
                }
                // A Timeout entry is final for this connection, because returning false stops
                // listening until the connection list changes.
                onTimeout(timeoutDuration) {
                    channel.send(
                        pid to IntelliJDiscoveryStatusManager.Companion.Status.Timeout(
                            appType,
                            BuildNumber(conn.toolVersion),
                        )
                    )
                    false
                }
            }
        ) {}
        // Stops the producer, which may still be running after a timeout.
        values.cancel()
    }

    override suspend fun shutdown(toolId: Pid): Boolean {
        // Only connections in the flow's current value are searched.
        val connection = discoveryService.connectionsFlow.value.find { Pid(it.pid) == toolId }
        if (connection == null) {
            Logger.warn("No connection found for pid $toolId")
            return false
        }
        return try {
            clientProvider.clientFor(connection).request(IdeExitService, IdeExitRequest(true, false, false))
            true
        } catch (t: Throwable) {
            // A cancelled coroutine throws here, so cancellation propagates instead of being
            // reported as a failed shutdown.
            currentCoroutineContext().ensureActive()
            Logger.error(t, "Shutdown failed")
            false
        }
    }
}
