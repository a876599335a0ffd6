/*
 * Relays WebSocket frames between one channel and its registered receivers. channelRead answers
 * pings, closes the channel on a close frame and passes text to every receiver. channelInactive
 * tells the receivers of the disconnection. Outgoing text goes through outlet, which wraps
 * sendText, so factories get a send hook without the handler itself.
 */
package com.jetbrains.toolbox.network.httpServer.websocket

import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketFrame
import io.netty.util.ReferenceCountUtil
import org.tinylog.kotlin.Logger
import java.nio.channels.ClosedChannelException

class WebSocketProtocolHandler(private val channel: Channel) : ChannelInboundHandlerAdapter() {

  /**
   * Kept in registration order; each text frame goes to all of them.
   */
  private val receivers = mutableListOf<WebsocketReceiver>()

  /**
   * The ChannelFuture from sendText is dropped, so a sender is not told when a write fails on a
   * closed channel.
   */
  val outlet: WebsocketOutlet = object : WebsocketOutlet {
    override fun send(msg: String) {
      sendText(msg)
    }
  }

  fun registerReceiver(receiver: WebsocketReceiver) {
    receivers += receiver
  }

  override fun channelRead(context: ChannelHandlerContext, message: Any) {
    // Pong frames and non-frame messages are simply released. The pong reply reuses the ping's
    // buffer, so the ping itself is not released.
    if (message is WebSocketFrame && message !is PongWebSocketFrame) {
      when (message) {
        is PingWebSocketFrame -> context.channel().writeAndFlush(PongWebSocketFrame(message.content()))
        is CloseWebSocketFrame -> {
          context.channel().closeFrameReceived(message)
        }

        is TextWebSocketFrame -> {
          try {
            // If a receiver throws, the later receivers miss the message and the exception goes to
            // exceptionCaught, but the finally block still releases the frame.
            receivers.forEach { it.receive(message.text()) }
          } finally {
            if (message.refCnt() > 0) {
              message.release()
            }
          }
        }

        else -> throw UnsupportedOperationException("${message.javaClass.name} frame types not supported")
      }
    } else {
      ReferenceCountUtil.release(message)
    }
  }

  fun sendFrame(message: ByteBuf, binary: Boolean): ChannelFuture {
    // On a closed channel no frame is built or written, and the caller gets a failed future with
    // ClosedChannelException.
    return if (channel.isOpen) {
      channel.writeAndFlush(
        if (binary) BinaryWebSocketFrame(message) else TextWebSocketFrame(message)
      )
    } else {
      channel.newFailedFuture(ClosedChannelException())
    }
  }

  fun sendText(message: String): ChannelFuture {
    return sendFrame(Unpooled.wrappedBuffer(message.toByteArray()), false)
  }

  private fun Channel.closeFrameReceived(message: CloseWebSocketFrame) {
    close()
    message.release()
  }

  // Receivers are told here, whether the client sent a close frame or dropped the connection.
  override fun channelInactive(context: ChannelHandlerContext) {
    receivers.forEach { it.disconnected() }
    super.channelInactive(context)
  }

  override fun exceptionCaught(context: ChannelHandlerContext, cause: Throwable) {
    // Only logs; the channel stays open and the exception travels no further down the pipeline.
    Logger.warn(cause, "Caught exception during Http request processing")
  }
}
