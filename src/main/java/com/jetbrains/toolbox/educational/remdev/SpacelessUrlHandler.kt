/*
 * Handles links whose host is "spaceless" by making sure a JetBrains account is logged in, then
 * installing the JB Client build named in the query and waiting for its channel to settle. It then
 * opens a local websocket bridge to the relay and hands a local tcp link to the connection handle
 * manager. The bridge and a download-monitoring coroutine are shared state; whether the connection
 * ends or creating the handle fails, both are torn down.
 */
package com.jetbrains.toolbox.educational.remdev

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandle
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientCreationInfo
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.model.ChannelState
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import org.tinylog.kotlin.Logger

class SpacelessUrlHandler(
  private val handleManager: JBClientConnectionHandleManager,
  private val windowManager: WindowManager,
  private val accountProvider: JetBrainsAccountProvider,
  private val urlHandler: UrlHandler,
  private val coroutineScope: CoroutineScope,
  private val toolManager: ToolManager,
  private val toolCounterpartManager: ToolCounterpartManager,
  private val notifications: Notifications
) : ProtocolHandler {
  override fun canHandle(uri: URI): Boolean {
    // Only the host is compared; the scheme is not checked.
    return uri.host == "spaceless"
  }

  override suspend fun handle(uri: URI) {
    // The query carries connection tokens, so it is left out of the log
    Logger.info("Handling the link '${uri.scheme}://${uri.host}${uri.path}'")
    // Login runs only when no account is active; the URL from initiateLogin is opened externally
    // and the handler waits for a LoggedIn event.
    if (accountProvider.activeAccount.value == null) {
      Logger.info("Authorizing the user before connecting to a remote host...")
      val redirectUrl = accountProvider.initiateLogin(false)
      urlHandler.openUrl(redirectUrl)
      try {
        // 300_000 ms is the 300 s in the log; on timeout the handler returns before showing the
        // window or notifying.
        withTimeout(timeMillis = 300_000) {
          accountProvider.authEvent.filterIsInstance<AuthEvent.LoggedIn>().first()
        }
      } catch (timeoutException: TimeoutCancellationException) {
        Logger.info("Logging in timeout (300s), aborting connection to a remote host")

        return
      }
    }

    windowManager.showWindow()

    val map = uri.parseQuery()
    // Every parameter is read with !!, so a missing key throws before any install, bridge or
    // notification.
    val host = map["host"]!!
    val jt = map["jt"]!!
    val p = map["p"]!!
    val fp = map["fp"]!!
    val cb = map["cb"]!!
    val jb = map["jb"]!!
    val relayHost = "wss://${map["relay"]!!}"

    val buildNumber = BuildNumber(cb)

    val version = ToolCounterpart.JBClient(buildNumber)
    // install may return null; its second element is the channel id used as the key into
    // toolManager.state.
    val installedChannelId = toolCounterpartManager.install(version)?.second

    // A null id or a missing state both end here with an error notification.
    val channelState = installedChannelId?.let { toolManager.state[it] } ?: run {
      Logger.warn("No JB Client $cb found, aborting the connection")
      notifications.showErrorMessage(PushMessages.CONNECTION_FAILED)
      return
    }

    // Tells the user when the requested client build has to be downloaded first
    val clientMonitoringTask = coroutineScope.launch {
      channelState.collectLatest { state ->
        if (state is ChannelState.Downloading) {
          Logger.info("Requested build of the JB Client ($cb) is not available locally, installing...")
          notifications.showInfoMessage(PushMessages.DOWNLOADING_JB_CLIENT)
        }
      }
    }

    // Suspends until the channel is Idle or Terminal; either state lets the connection continue.
    channelState.first {
      it is ChannelState.Idle || it is ChannelState.Terminal
    }

    val bridge = WebsocketBridge()
    // The bridge forwards between the relay and the remote host and returns the local port the
    // client should dial.
    val localPort: Int = bridge.startBridge(relayHost, host)
    val localTcpLink = generateTcpConnectionLink(localPort, jt, p, fp, cb, jb)
    Logger.debug("Local TCP link opened on port $localPort")

    val uuid = UUID.randomUUID().toString()
    // The same local link is passed for both URI arguments.
    val clientInfo = JBClientCreationInfo(
      uuid,
      URI(localTcpLink),
      URI(localTcpLink),
      version
    )

    try {
      val handle: JBClientConnectionHandle = handleManager.createConnectionHandle(clientInfo)
      notifications.showInfoMessage(PushMessages.CONNECTING)
      // Launched in the handler's scope so handle() returns without waiting for the session to
      // end.
      coroutineScope.launch {
        try {
          handle.awaitClose()
        } finally {
          bridge.terminate()
          clientMonitoringTask.cancel()
        }
      }
    } catch (t: Throwable) {
      t.printStackTrace()
      Logger.error(t, "Unable to run the client")
      bridge.terminate()
      clientMonitoringTask.cancel()
      notifications.showErrorMessage(PushMessages.CONNECTION_FAILED)
    }
  }

  private fun generateTcpConnectionLink(localPort: Int, jt: String, p: String, fp: String, cb: String, jb: String): String {
    return "tcp://127.0.0.1:${localPort}#jt=$jt&p=$p&fp=$fp&cb=$cb&jb=$jb&newUi=true"
  }
}
