/*
 * A Netty inbound handler that routes each aggregated HTTP request to the HttpRequestHandler
 * registered for its exact URI path. For an unknown path it writes Not Found and releases the
 * request itself. A matched handler receives the decoded query, the request and the context, and
 * on that path the delegator does not release the request.
 */
package com.jetbrains.toolbox.network.httpServer

import com.jetbrains.toolbox.network.util.createStatusResponse
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.QueryStringDecoder
import java.net.URI
import java.net.URISyntaxException
import org.tinylog.kotlin.Logger

class HttpRequestDelegator(handlers: List<HttpRequestHandler>) : ChannelInboundHandlerAdapter() {
    companion object {
        private val DEFAULT_HANDLER: Class<HttpRequestDelegator> = HttpRequestDelegator::class.java
        /**
         * Replaces the first HttpRequestDelegator in this connection's pipeline with the given
         * handler, named replacedDefaultHandler, so later messages on the connection bypass path
         * routing.
         */
        fun replaceDefaultHandler(context: ChannelHandlerContext, channelHandler: ChannelHandler) {
            context.pipeline().replace(DEFAULT_HANDLER, "replacedDefaultHandler", channelHandler)
        }
    }

    /**
     * When handlers share a path, the later one replaces the earlier one.
     */
    private val handlers: Map<String, HttpRequestHandler> = handlers.associateBy { it.path }

    override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
        Logger.debug("New request to BuiltInServer")
        if (msg is FullHttpRequest) {
            Logger.debug("Method: ${msg.method().name()} URI: ${msg.uri()}")
            // Matching uses only the exact path, so the query string is ignored and "/a/" differs
            // from "/a". A malformed URI is answered with Bad Request and the connection is closed.
            val msgPath = try {
                URI(msg.uri()).path
            } catch (e: URISyntaxException) {
                Logger.warn(e, "Malformed request URI")
                ctx.writeAndFlush(createStatusResponse(HttpResponseStatus.BAD_REQUEST, msg))
                    .addListener(ChannelFutureListener.CLOSE)
                msg.release()
                return
            }
            val handler = handlers[msgPath]
            when (handler) {
                null -> {
                    Logger.debug("Handler not found for path: $msgPath. Available paths: ${handlers.keys.joinToString(", ")}")
                    val status = HttpResponseStatus.NOT_FOUND
                    val response = createStatusResponse(status, msg)
                    // No close listener is added here, so the connection stays open for further
                    // requests.
                    ctx.writeAndFlush(response)
                    msg.release()
                }

                else -> {
                    Logger.debug("Selected handler: ${handler.javaClass.simpleName}")
                    handler.process(QueryStringDecoder(msg.uri()), msg, ctx)
                }
            }
        }
    }

    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        // This only logs. The channel is neither closed nor passed the exception further here.
        Logger.warn(cause, "Caught exception during Http request processing")
    }
}
