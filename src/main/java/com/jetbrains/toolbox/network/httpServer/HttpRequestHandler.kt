package com.jetbrains.toolbox.network.httpServer

import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.QueryStringDecoder

/**
 * Selected by exact match of [path] against the request path. The delegator writes nothing for a
 * matched request, so the handler must respond on [context].
 */
interface HttpRequestHandler {
    /**
     * Request path served by this handler
     */
    val path: String

    /**
     * Process all incoming requests
     * @param request Netty [FullHttpRequest] request
     * @param arguments result of [QueryStringDecoder]
     * @param context Netty [ChannelHandlerContext] connection context
     */
    fun process(arguments: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext)
}
