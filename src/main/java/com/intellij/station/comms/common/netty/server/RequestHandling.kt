package com.intellij.station.comms.common.netty.server

import com.intellij.station.comms.common.StationHttpException
import com.intellij.station.comms.common.api.Codec
import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.HttpContextWithResponse
import com.intellij.station.comms.common.api.StationRestRequestHandler
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.netty.util.awaitSuspend
import com.intellij.station.comms.common.netty.websocket.WebSocketClientImpl
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("com.intellij.station.comms.common.netty.server.RequestHandling")

/**
 * The request's headers, read now, so that they outlive the request.
 */
internal fun FullHttpRequest.toContext(): HttpContext {
  val headers = headers().associate { it.key to it.value }
  return object : HttpContext {
    override val headers: Map<String, String> = headers
  }
}

/**
 * As [toContext], and [HttpContextWithResponse.ok] answers the request on [context]'s channel.
 */
internal fun FullHttpRequest.toContext(context: ChannelHandlerContext): HttpContextWithResponse {
  val headers = headers().associate { it.key to it.value }
  return object : HttpContextWithResponse {
    override val headers: Map<String, String> = headers

    override fun ok(contentType: String, body: ByteArray) = context.respond(HttpResponseStatus.OK, contentType, body)
  }
}

private fun ChannelHandlerContext.respond(status: HttpResponseStatus, contentType: String, body: ByteArray) {
  val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.wrappedBuffer(body))
  response.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType)
  response.headers().set(HttpHeaderNames.CONTENT_LENGTH, body.size)
  writeAndFlush(response).addListener(ChannelFutureListener.CLOSE)
}

/**
 * Handles a REST request: the handler's response goes back encoded with [codec]; a
 * [StationHttpException] goes back as its status with its message; any other failure as an
 * internal error.
 */
internal fun <Request, Response> handleRestRequest(
  handler: StationRestRequestHandler<Request, Response>,
  request: Request,
  httpContext: HttpContextWithResponse,
  codec: Codec<Request, Response>,
  rootHandler: RootHandler,
  context: ChannelHandlerContext,
  uri: String,
): suspend CoroutineScope.() -> Unit = {
  try {
    val response = handler.handle(request, httpContext)
    httpContext.ok(codec.contentType, codec.encodeResponse(response))
  } catch (e: CancellationException) {
    throw e
  } catch (e: StationHttpException) {
    logger.info("Request to $uri failed with ${e.statusCode}: ${e.message}")
    context.respond(HttpResponseStatus.valueOf(e.statusCode), "text/plain", (e.message ?: "").toByteArray())
  } catch (t: Throwable) {
    rootHandler.logErrorAndSendResponse(context, t, uri)
  }
}

/**
 * Completes the websocket handshake, then hands the connection to [handler] as a typed client whose
 * messages are decoded and encoded with [codec].
 */
internal fun <Request, Response> handleWebsocketRequest(
  handshaker: WebSocketServerHandshaker,
  context: ChannelHandlerContext,
  request: FullHttpRequest,
  uri: String,
  codec: Codec<Request, Response>,
  handler: StationWebsocketRequestHandler<Request, Response>,
  clientScope: CoroutineScope,
  httpContext: HttpContext,
): suspend CoroutineScope.() -> Unit = {
  try {
    // The request is read here, before the first suspension, while it is still valid.
    handshaker.handshake(context.channel(), request).awaitSuspend()
    @Suppress("UNCHECKED_CAST")
    val client = WebSocketClientImpl(uri, context.channel(), codec as Codec<Any, Any>) as TypedWebsocketClient<Request, Response>
    context.pipeline().addLast(client as WebSocketClientImpl<*, *>)
    handler.connected(clientScope, client, httpContext)
  } catch (e: CancellationException) {
    throw e
  } catch (t: Throwable) {
    logger.error("Websocket to $uri failed", t)
    context.close()
  }
}
