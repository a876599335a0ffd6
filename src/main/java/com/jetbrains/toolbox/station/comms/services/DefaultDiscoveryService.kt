package com.jetbrains.toolbox.station.comms.services

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.discovery.DiscoveryMessage
import com.intellij.station.comms.common.discovery.IdeHello
import com.intellij.station.comms.common.discovery.IdeStatus
import com.intellij.station.comms.common.discovery.StationHello
import com.jetbrains.toolbox.BuildNumber
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

class DefaultDiscoveryService(
	private val hostApplication: ServicesServerHostApplication,
	private val toolboxVersion: BuildNumber
) : DiscoveryService {

	/**
	 * Map of ide connection id to the connection and its message sink.
	 */
	private val ideConnections = ConcurrentHashMap<String, Pair<IdeConnection, suspend (DiscoveryMessage) -> Unit>>()
	private val ideStatuses = ConcurrentHashMap<String, MutableSharedFlow<IdeStatus>>()
	private val ideConnectionsFlow = MutableStateFlow<List<IdeConnection>>(emptyList())
	override val connectionsFlow: StateFlow<List<IdeConnection>> = ideConnectionsFlow

	/**
	 * Returns or computes and stores ide status flow for the given [connection]
	 */
	private fun getOrCreateStatusFlow(connection: IdeConnection): MutableSharedFlow<IdeStatus> =
		ideStatuses.getOrPut(connection.connectionId) {
			// Replays the latest status to new subscribers and overwrites older ones, so tryEmit
			// never suspends or fails.
			MutableSharedFlow(replay = 1, extraBufferCapacity = 0, onBufferOverflow = BufferOverflow.DROP_OLDEST)
		}

	override fun ideStatus(connection: IdeConnection): SharedFlow<IdeStatus> = getOrCreateStatusFlow(connection)

	/**
	 * Invoked when an IDE sends its hello message
	 *
	 * @param messageSink the sink of messages that should be sent to the connection
	 *
	 * @return the newly connected IDE
	 */
	internal suspend fun newIde(hello: IdeHello, messageSink: suspend (DiscoveryMessage) -> Unit): IdeConnection {
		val connection = IdeConnection(
			connectionId = hello.ideId,
			productCode = hello.productCode,
			toolVersion = hello.version,
			pid = hello.pid,
			stationCommunicationAddress = hello.stationSocketAddress,
			knownEndpoints = hello.knownEndpoints.toSet(),
			intelliJToolInformation = hello.intelliJToolInformation
		)

		// A hello with an already known id replaces the stored connection and sink.
		val previousConnection =
			ideConnections.put(connection.connectionId, Pair(connection, messageSink))

		Logger.info("New IDE discovered: ${connection.productCode}-${connection.toolVersion} pid ${connection.pid}")
		if (previousConnection != null) {
			Logger.info("This connection replaces the previous connection: $previousConnection")
		}

		val hello = StationHello(
			apiVersion = "1",
			toolboxVersion = toolboxVersion.toString(),
			endpoints = hostApplication.getKnownEndpoints()
		)
		// The IDE gets its StationHello before the connection is published. If the sink throws,
		// the entry stays in the map but the list is not refreshed.
		messageSink(hello)

		updateConnectedConnections()
		return connection
	}

	/**
	 * Invoked once we no longer connected to IDE
	 */
	internal fun ideDisconnected(hello: IdeConnection) {
		Logger.info("IDE with id ${hello.connectionId} left")
		// Removes the entry only if it still holds this exact connection instance. A late
		// disconnect from a replaced connection then leaves its replacement registered, status included.
		val replacement = ideConnections.compute(hello.connectionId) { _, old ->
			if (old?.first === hello) null else old
		}
		if (replacement == null) {
			ideStatuses.remove(hello.connectionId)
		}
		updateConnectedConnections()
	}

	/**
	 * Invoked when ide reports status
	 */
	internal fun ideStatusUpdate(connection: IdeConnection, status: IdeStatus) {
		// A status reported before anyone subscribes is still kept for replay.
		getOrCreateStatusFlow(connection).tryEmit(status)
	}

	private fun updateConnectedConnections() {
		// The list follows map iteration order, not connection order.
		synchronized(ideConnectionsFlow) {
			val newConnections = ideConnections.map { it.value.first }
			Logger.info("Connected tools update: ${newConnections.joinToString()}")
			ideConnectionsFlow.value = newConnections
		}
	}
}
