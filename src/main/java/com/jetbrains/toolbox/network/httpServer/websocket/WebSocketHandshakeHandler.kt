/*
 * Upgrades an HTTP request to a WebSocket connection that is served by a receiver from the
 * factory. process rejects any request without the Upgrade/WebSocket headers with a 400 and closes
 * the connection. handleHandshake runs the Netty handshake; once the response is written, it asks
 * the factory for a receiver bound to a WebSocketProtocolHandler's outlet. A null receiver closes
 * the socket with ENDPOINT_UNAVAILABLE.
 */
package com.jetbrains.toolbox.network.httpServer.websocket

import com.jetbrains.toolbox.network.httpServer.HttpRequestDelegator
import com.jetbrains.toolbox.network.httpServer.HttpRequestHandler
import com.jetbrains.toolbox.network.util.createStatusResponse
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.QueryStringDecoder
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketCloseStatus
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory
import java.net.URI

class WebSocketHandshakeHandler(private val handlerFactory: WebsocketClientFactory) : HttpRequestHandler {

  override val path: String = handlerFactory.path

  override fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext) {
    request.headers().let {
      val connectionHeader = it.get(HttpHeaderNames.CONNECTION)
      val upgradeHeader = it.get(HttpHeaderNames.UPGRADE)

      if ("Upgrade".equals(connectionHeader, ignoreCase = true) && "WebSocket".equals(upgradeHeader, ignoreCase = true)) {
        handleHandshake(context, request)
      } else {
        context.writeAndFlush(createStatusResponse(HttpResponseStatus.BAD_REQUEST, request)).addListener(ChannelFutureListener.CLOSE)
        request.release()
      }
    }
  }

  private fun handleHandshake(ctx: ChannelHandlerContext, msg: HttpRequest) {
    // Subprotocols are null and extensions are allowed. newHandshaker returns null when the
    // client's Sec-WebSocket-Version is not one Netty supports, and that case gets Netty's
    // standard unsupported-version reply.
    val wsFactory = WebSocketServerHandshakerFactory(getWebSocketURL(msg), null, true)

    val handshaker = wsFactory.newHandshaker(msg)
    if (handshaker == null) {
      WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel())
    } else {
      handshaker.handshake(ctx.channel(), msg).addListener {
        val protocolHandler = WebSocketProtocolHandler(ctx.channel())
        // The factory sees the full request URI, the decoded query parameters (e.g.
        // "/ws?id=1&id=2" gives {id=[1, 2]}) and the outlet it may use to send text.
        val websocketReceiver = handlerFactory.get(URI(msg.uri()), QueryStringDecoder(msg.uri()).parameters(), protocolHandler.outlet)

        if (websocketReceiver != null) {
          // connected() runs before registration, so the receiver hears of the connection before
          // any frame can reach it.
          websocketReceiver.connected()
          protocolHandler.registerReceiver(websocketReceiver)
          HttpRequestDelegator.replaceDefaultHandler(ctx, protocolHandler)
          // The lookup expects replaceDefaultHandler to have put protocolHandler in the pipeline.
          // The aggregator goes just before it, so fragmented messages arrive as one frame of up
          // to 10*1024*1024*18 = 188,743,680 bytes.
          ctx.pipeline().context(protocolHandler).let { protocolHandlerContext ->
            ctx.pipeline().addBefore(protocolHandlerContext.name(), "webSocketFrameAggregator", WebSocketFrameAggregator(10 * 1024 * 1024 * 18))
          }
        } else {
          handshaker.close(ctx.channel(), CloseWebSocketFrame(WebSocketCloseStatus.ENDPOINT_UNAVAILABLE))
        }
      }
    }
  }

  private fun getWebSocketURL(msg: HttpRequest): String {
    return "ws://${msg.headers().get("Host")}${msg.uri()}"
  }
}
