/*
 * Tracks client progress with one StateFlow per dev environment, held in a concurrent map. Readers
 * and writers share the same flow for an ID, and whichever call comes first creates it with the
 * value Absent.
 */
package com.jetbrains.toolbox.gateway.pluginImpl

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ClientProgressAggregator {
  private val _statuses = ConcurrentHashMap<DevEnvironmentId, MutableStateFlow<ClientProgressStatus>>()

  /**
   * Reading first is allowed: the caller gets the stored flow, and later updates reach it.
   */
  fun getProgress(devEnvironmentId: DevEnvironmentId): StateFlow<ClientProgressStatus> =
    _statuses.getOrPut(devEnvironmentId) { MutableStateFlow(ClientProgressStatus.Absent) }

  fun updateProgress(devEnvironmentId: DevEnvironmentId, progressStatus: ClientProgressStatus) {
    val status = _statuses.getOrPut(devEnvironmentId) { MutableStateFlow(ClientProgressStatus.Absent) }
    // Collectors of the flow see the new value, but a value equal to the current one is not
    // emitted again.
    status.value = progressStatus
  }

  sealed interface ClientProgressStatus {
    data object Absent : ClientProgressStatus
    data object Indefinite : ClientProgressStatus
    data class Value(val value: Float) : ClientProgressStatus
  }
}
