/*
 * Bridges a remote environment's event streams into the local UI. configure obtains two RPC
 * services and runs three collectors concurrently: remote notifications become local error or info
 * messages, URL requests are opened locally, and snackbar requests are shown locally with the
 * user's result sent back. All three run in one coroutineScope, so configure suspends until every
 * flow completes, and a failure in any collector cancels the others.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.agentNetworkApi.event.EventService
import com.jetbrains.toolbox.agentNetworkApi.event.dto.NotificationDto
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationProvider
import com.jetbrains.toolbox.gateway.remote.SnackbarService
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.SnackbarManager
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.rpc.RpcClient
import kotlinx.rpc.withService

internal class RemoteEventHandler(
  private val notifications: Notifications,
  private val snackbarManager: SnackbarManager,
  private val urlHandler: UrlHandler
) : RemoteToolboxConfigurationProvider {
  override suspend fun configure(rpc: RpcClient, devEnvironment: DevEnvironment) {
    val eventService = rpc.withService<EventService>()
    val snackbarService = rpc.withService<SnackbarService>()
    // coroutineScope returns only after all three launched collectors finish, and it rethrows the
    // first failure after cancelling the siblings.
    coroutineScope {
      launch {
        processNotifications(eventService)
      }
      launch {
        processOpenUrlRequests(eventService)
      }
      launch {
        processSnackbars(snackbarService)
      }
    }
  }

  private suspend fun processNotifications(eventService: EventService) =
    eventService.notifications().collect { notification ->
      when (notification.level) {
        NotificationDto.Level.Error -> {
          notifications.showErrorMessage(notification.message)
        }

        NotificationDto.Level.Info -> {
          notifications.showInfoMessage(notification.message)
        }
      }
    }

  private suspend fun processOpenUrlRequests(eventService: EventService) =
    eventService.openUrlRequests().collect { url ->
      urlHandler.openUrl(url)
    }

  private suspend fun processSnackbars(snackbarService: SnackbarService) {
    // Shows each remote snackbar locally and reports the user's choice back
    snackbarService.snackbars().collect { request ->
      val result = snackbarManager.showSnackbar(request)
      // The request id ties the result to its request, and collect takes the next snackbar only
      // after this call returns.
      snackbarService.result(request.id, result)
    }
  }

}
