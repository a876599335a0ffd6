package com.jetbrains.toolbox.station.comms.services

import com.intellij.station.comms.common.StationHttpException
import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.discovery.IdeStatus
import com.intellij.station.comms.common.utils.StationConstants
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

interface DiscoveryService {

  val connectionsFlow: StateFlow<List<IdeConnection>>

  fun ideStatus(ideConnection: IdeConnection): SharedFlow<IdeStatus?>

  /**
   * Retrieves the [IdeConnection] based on the IDE ID header from the given [httpContext],
   * waiting up to [timeout] for the connection to become available.
   * If no connection is found within the timeout, returns null.
   */
  suspend fun getIdeConnectionOrNull(
    httpContext: HttpContext,
    timeout: Duration = 10.seconds
  ): IdeConnection? {
    // A missing header fails at once with 400, before any waiting, so the timeout never applies to
    // it.
    val ideId = httpContext.headers[StationConstants.ideIdHeader]
      ?: throw StationHttpException(400, "IDE ID header not specified")

    // The connection list never completes, so only a match or the timeout ends this wait.
    return withTimeoutOrNull(timeout) {
      // The current list is read first, so an already registered IDE resolves at once. Two
      // connections sharing the ID count as none, and waiting goes on until exactly one matches.
      connectionsFlow
        .map { connections -> connections.singleOrNull { it.connectionId == ideId } }
        .firstOrNull { it != null }
    }
  }

  /**
   * Retrieves the [IdeConnection] based on the IDE ID header from the given [httpContext].
   *
   * @throws StationHttpException if the IDE connection cannot be resolved.
   */
  suspend fun getIdeConnectionOrThrow(
    httpContext: HttpContext,
    timeout: Duration = 10.seconds
  ): IdeConnection {
    // A header that is present but has no connection within the timeout gives 403, not 400.
    return getIdeConnectionOrNull(httpContext, timeout)
      ?: throw StationHttpException(403, "Source IDE not found")
  }
}
