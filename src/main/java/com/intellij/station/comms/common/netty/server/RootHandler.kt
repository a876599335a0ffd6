/*
 * Routes each complete HTTP request to a service looked up by its URI path, then hands it to REST
 * or websocket handling depending on the handler's type. A URI that cannot be parsed gets 400. An
 * unknown path or a refused request gets 404 with a failure header. Each of these replies closes
 * the channel. REST bodies are decoded right away, then processed in a coroutine whose scope is
 * tied to the channel's lifetime. Websocket requests get a handshaker first and then a coroutine
 * started unconfined. Anything thrown during this synchronous dispatch becomes a 500.
 */
package com.intellij.station.comms.common.netty.server

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.api.StationRestRequestHandler
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.netty.util.SimpleChannelInboundHandlerAdapter
import com.intellij.station.comms.common.netty.util.boundedScope
import com.intellij.station.comms.common.netty.util.readAllToArray
import com.intellij.station.comms.common.utils.StationConstants
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import java.net.URI

class RootHandler(private val scope: CoroutineScope, private val hostApplication: ServicesServerHostApplication)
    : SimpleChannelInboundHandlerAdapter<FullHttpRequest>() {
    companion object {
        private val logger = LoggerFactory.getLogger(Companion::class.java)

        /**
         * 10 * 1024 * 1024 = 10485760 bytes, used here as the largest websocket frame payload the
         * handshaker accepts.
         */
        internal const val maxContentLength = 10 * 1024 * 1024

        /**
         * Builds a response with an empty body, so Content-Length is set to 0 and the client knows
         * the response has ended.
         */
        private fun response(status: HttpResponseStatus): FullHttpResponse =
            DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status).also {
                it.headers().set(HttpHeaderNames.CONTENT_LENGTH, it.content().readableBytes())
            }
    }

    /**
     * The arguments are an empty websocket URL, no subprotocols, extensions not allowed, and
     * frames capped at maxContentLength.
     */
    private val factory = WebSocketServerHandshakerFactory("", null, false, maxContentLength)

    override fun messageReceived(context: ChannelHandlerContext, message: FullHttpRequest) {
        if (logger.isDebugEnabled) logger.debug("Message received: $message")
        // A malformed URI is answered with Bad Request and the connection is closed.
        val uri = try {
            URI.create(message.uri())
        } catch (e: IllegalArgumentException) {
            logger.warn("Malformed request URI", e)
            context.writeAndFlush(response(HttpResponseStatus.BAD_REQUEST)).addListener(ChannelFutureListener.CLOSE)
            return
        }
        val handler = hostApplication.getServiceForEndpoint(uri.path)
        val httpContext = message.toContext()
        // A missing handler and a refusal both produce the same 404, so only the log shows which
        // case happened.
        if (handler == null || !handler.accept(httpContext)) {
            if (handler == null) {
                logger.info("Handler for address ${uri.path} not found")
            } else {
                logger.info("Handler for address ${uri.path} rejected the request")
            }
            val response = response(HttpResponseStatus.NOT_FOUND).apply {
                this.headers().add(StationConstants.stationFailureHeader, StationConstants.unknownEndpointValue)
            }
            context.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE)
        } else {
            // Only exceptions thrown before the coroutine is launched, such as a decode failure,
            // reach this catch; failures inside the launched block do not propagate here.
            try {
                when (handler) {
                    is StationRestRequestHandler<*, *> -> handleRest(context, message, handler)
                    is StationWebsocketRequestHandler<*, *> -> handleWebsocket(context, message, handler)
                }
            } catch (t: Throwable) {
                logErrorAndSendResponse(context, t, uri.toString())
            }
        }
    }

    /**
     * Logs the failure, replies 500 with an empty body, and closes the channel once the write
     * completes.
     */
    internal fun logErrorAndSendResponse(context: ChannelHandlerContext, throwable: Throwable, uri: String) {
        logger.error("Exception while handling a request to $uri", throwable)
        val response = response(HttpResponseStatus.INTERNAL_SERVER_ERROR)
        context.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE)
    }

    private fun <Request, Response> handleRest(
        context: ChannelHandlerContext, request: FullHttpRequest, handler: StationRestRequestHandler<Request, Response>
    ) {
        // Copies all readable bytes and advances the reader index, so the body is decoded before
        // any coroutine starts.
        val data = request.content().readAllToArray()

        val codec = handler.metaInfo.codec

        val parsedData = codec.decodeRequest(data)

        val httpContext = request.toContext(context)

        val uri = request.uri()

        // This child scope is cancelled when the channel closes, so the handling coroutine stops
        // if the client disconnects.
        val clientScope = context.channel().boundedScope(scope, "Request handler for $uri")

        val block: suspend CoroutineScope.() -> Unit = handleRestRequest(handler, parsedData, httpContext, codec, this, context, uri)
        clientScope.launch(block = block)
    }

    private fun <Request, Response> handleWebsocket(
        context: ChannelHandlerContext, request: FullHttpRequest, handler: StationWebsocketRequestHandler<Request, Response>
    ) {
        // Returns null when the request's websocket version is unsupported, and the client then
        // gets Netty's unsupported-version reply.
        val handshaker = factory.newHandshaker(request)
        if (handshaker == null) {
            WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(context.channel())
        } else if (context.channel().isOpen) {
            val httpContext = request.toContext()
            val codec = handler.metaInfo.codec
            val uri = request.uri()

            val clientScope = context.channel().boundedScope(scope, "Websocket handler for $uri")
            val block: suspend CoroutineScope.() -> Unit = handleWebsocketRequest(handshaker, context, request, uri, codec, handler, clientScope, httpContext)
            // Unconfined starts the block on the calling event-loop thread and runs it there until
            // its first suspension.
            clientScope.launch(Dispatchers.Unconfined, block = block)
        }
    }

    /**
     * Only logs the error; it neither replies nor closes the channel.
     */
    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable?) {
        logger.error("Exception in handler: ${cause?.message}", cause)
    }
}
