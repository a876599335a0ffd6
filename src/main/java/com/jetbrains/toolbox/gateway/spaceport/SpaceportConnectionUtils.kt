package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.diagnostics.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.utf8Size
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

suspend fun waitForRdConnection(connectionLogPrefix: String, fetcher: suspend (String) -> RdConnectionInfo): RdConnectionInfo {
    val retryTimeoutMs = 500
    val ideTerminationTimeoutMs = 15000
    // 15000 / 500 gives 30 attempts, so the last attempt starts about 14.5 s (29 delays) after the
    // first, plus the time spent in fetcher.
    val attemptFetchCount = ideTerminationTimeoutMs / retryTimeoutMs
    var currentAttempt = 0
    var success: RdConnectionInfo?
    var failure: Throwable?
    while (true) {
        currentAttempt++
        // Cancellation is propagated, any other failure is kept as the attempt's result
        val maybeConnectionInfo = try {
            Result.success(fetcher(connectionLogPrefix))
        } catch (e: CancellationException) {
            // Coroutine cancellation must not be retried or wrapped, or a cancelled caller would
            // keep polling for up to 15 s.
            throw e
        } catch (t: Throwable) {
            Result.failure(t)
        }
        success = maybeConnectionInfo.getOrNull()
        failure = maybeConnectionInfo.exceptionOrNull()
        // Retry a few times with an interval until the RD connection data is available
        if (success?.toolboxAgentRelayLink != null && success.toolboxAgentRelayAuthData != null) {
            return success
        }
        // TestOnlyIrrecoverableException ends the loop at once instead of using up the remaining
        // attempts.
        if (currentAttempt == attemptFetchCount || failure is TestOnlyIrrecoverableException) {
            break
        }
        delay(retryTimeoutMs.toLong())
    }
    // Only the last attempt's outcome is reported. Failures from earlier attempts are dropped.
    if (failure != null) {
        throw IllegalStateException("$connectionLogPrefix: Failed to fetch TB connection data", failure)
    } else {
        throw IllegalStateException("$connectionLogPrefix: Failed to fetch TB connection data - maybeConnectionInfo: $success")
    }
}

/**
 * Awaits cancellation and logs the cancellation using the
 * specified logger, optionally including cause information if present.
 *
 * @param logger The logger instance used to record the cancellation message.
 * @param connectionLogPrefix A string prefix applied to all log messages for identifying context.
 */
fun CoroutineScope.logCancellationMessage(logger: Logger, connectionLogPrefix: String) = invokeOnCancellation {
    // The cause is logged only when it is a separate, non-cancellation error.
    if (it.cause !is CancellationException && it.cause != null) {
        logger.info("$connectionLogPrefix: scope cancelled with ${it.message}, cause: ${it.cause!!::class.simpleName}: ${it.cause!!.message}")
    } else {
        logger.info("$connectionLogPrefix: scope cancelled with ${it.message}")
    }
}

fun CoroutineScope.closeOnCancellation(autoCloseable: AutoCloseable) = invokeOnCancellation {
    autoCloseable.close()
}

fun CoroutineScope.invokeOnCancellation(fn: (cause: Throwable) -> Unit) {
    // The child waits until the scope is cancelled. Unconfined runs fn right away in the
    // cancelling thread, without waiting for a dispatcher.
    launch(Dispatchers.Unconfined) {
        try {
            awaitCancellation()
        } catch (t: Throwable) {
            fn(t)
        }
    }
}

/**
 * Establishes a WebSocket connection to the specified relay server and executes a provided
 * suspending lambda function using the open WebSocket. Ensures proper cleanup and handling
 * of the WebSocket connection lifecycle.
 *
 * @param logger the logger to use for logging connection events
 * @param connectionLogPrefix the prefix to use for log messages
 * @param relayConnectUri the URI of the relay server to connect to
 * @param relayToken the authentication token to use for the connection
 * @param delegate the listener to receive WebSocket events
 * @param fn the suspending lambda function to execute with the open WebSocket
 */
suspend fun <T> withRelayWebSocket(
    logger: Logger,
    connectionLogPrefix: String,
    connectionScope: CoroutineScope,
    relayConnectUri: URI,
    relayToken: String,
    delegate: WebSocketListener,
    fn: suspend (WebSocket) -> T
): T {
    // A 10 s ping lets OkHttp detect a dead relay link and report it through onFailure, which
    // cancels connectionScope.
    val client = OkHttpClient.Builder().pingInterval(10, TimeUnit.SECONDS).build()
    val request = Request.Builder()
        .url(relayConnectUri.toString())
        .header("Authorization", relayToken)
        .build()

    val webSocket = client.newWebSocket(request, object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            logger.info("$connectionLogPrefix: RelayWebSocket.onOpen")
            delegate.onOpen(webSocket, response)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            logger.info("$connectionLogPrefix: RelayWebSocket.onClosing $code, $reason")
            // Answers the server's close frame with a normal close, then cancels connectionScope
            // so the handler stops using a closing socket.
            webSocket.close(1000, null)
            connectionScope.cancel(CancellationException("received close frame from server code: $code, `$reason`"))
            delegate.onClosing(webSocket, code, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            logger.info("$connectionLogPrefix: RelayWebSocket.onClose $code, $reason")
            connectionScope.cancel(CancellationException("ws closed with code: $code, `$reason`"))
            delegate.onClosed(webSocket, code, reason)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            logger.info(
                t,
                "$connectionLogPrefix: RelayWebSocket.onFailure ${t.message}"
            )
            connectionScope.cancel(CancellationException("ws failed with [${t::class.simpleName}] ${t.message}"))
            delegate.onFailure(webSocket, t, response)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            delegate.onMessage(webSocket, text)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            delegate.onMessage(webSocket, bytes)
        }
    })

    // runCatching also catches cancellation, so the socket is closed on every exit path. Cancelled
    // or normal completion closes with 1000, any other exception with 1011, and getOrThrow then
    // rethrows the original error.
    return runCatching {
        fn(webSocket)
    }.also {
        val (code, reason) = when (val exc = it.exceptionOrNull()) {
            is CancellationException -> 1000 to "ws handler was cancelled with '${exc.message}'"
            null -> 1000 to "ws handler completed"
            else -> 1011 to "ws handler failed with exception [${exc::class.simpleName}] ${exc.message}"
        }
        // A close reason holds at most 123 UTF-8 bytes (OkHttp throws on a longer one), so a long
        // message is cut to fit.
        webSocket.close(code, reason.take((reason.length downTo 0).first { reason.utf8Size(0, it) <= 123 }))
    }.getOrThrow()
}
