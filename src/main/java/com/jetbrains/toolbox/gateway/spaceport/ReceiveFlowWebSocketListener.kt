package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.diagnostics.Logger
import java.io.OutputStream
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * Receives the agent's side of the relay: every frame the relay sends is written to [agentOutput],
 * which the app reads as the agent's output. The relay counts as ready once its socket is open.
 */
internal class ReceiveFlowWebSocketListener(
  private val logger: Logger,
  private val connectionLogPrefix: String,
  private val agentOutput: OutputStream,
) : WebSocketListener() {
  private val ready = CompletableDeferred<Unit>()

  /**
   * Returns once the relay socket is open; throws when it failed or closed before that.
   */
  suspend fun awaitRelayReady() {
    ready.await()
    logger.info("$connectionLogPrefix: relay is ready")
  }

  override fun onOpen(webSocket: WebSocket, response: Response) {
    ready.complete(Unit)
  }

  override fun onMessage(webSocket: WebSocket, text: String) = forward(webSocket, text.encodeToByteArray())

  override fun onMessage(webSocket: WebSocket, bytes: ByteString) = forward(webSocket, bytes.toByteArray())

  private fun forward(webSocket: WebSocket, data: ByteArray) {
    try {
      agentOutput.write(data)
      agentOutput.flush()
    } catch (t: Throwable) {
      logger.info(t, "$connectionLogPrefix Relay -> TB: failed to pass data on")
      webSocket.cancel()
    }
  }

  override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
    logger.info("$connectionLogPrefix: relay closed $code, $reason")
    ready.completeExceptionally(IllegalStateException("$connectionLogPrefix: relay closed $code, $reason"))
    agentOutput.close()
  }

  override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
    logger.info(t, "$connectionLogPrefix: relay failed ${t.message}")
    ready.completeExceptionally(t)
    agentOutput.close()
  }
}
