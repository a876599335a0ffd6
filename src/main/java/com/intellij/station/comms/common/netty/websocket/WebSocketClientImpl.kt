/*
 * Wraps one Netty channel as a typed websocket client. Incoming binary frames are decoded by the
 * codec into requests and queued on an unbounded coroutine channel that callers read as
 * incomingMessages. send encodes each response into a binary frame and suspends until the write
 * finishes. When the channel's close future completes, the connected state turns false and the
 * queue closes. An atomic flag lets only the first close attempt send a normal-closure frame.
 */
package com.intellij.station.comms.common.netty.websocket

import com.intellij.station.comms.common.api.Codec
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.netty.util.SimpleChannelInboundHandlerAdapter
import com.intellij.station.comms.common.netty.util.awaitSuspend
import com.intellij.station.comms.common.netty.util.readAllToArray
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketCloseStatus
import io.netty.handler.codec.http.websocketx.WebSocketFrame
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class WebSocketClientImpl<Request : Any, Response : Any>(
  private val id: String,
  private val nettyChannel: Channel,
  private val codec: Codec<Request, Response>,
) : SimpleChannelInboundHandlerAdapter<WebSocketFrame>(), TypedWebsocketClient<Request, Response> {

  companion object {
    private val logger: Logger = LoggerFactory.getLogger(
      WebSocketClientImpl::class.java
    )
  }

  /**
   * Starts true; only the close-future listener sets it to false.
   */
  private val connectedStateFlow: MutableStateFlow<Boolean> = MutableStateFlow(true)

  /**
   * The channel is unbounded, so the send in messageReceived does not wait for a reader to make
   * room.
   */
  private val messagesChannel = kotlinx.coroutines.channels.Channel<Request>(kotlinx.coroutines.channels.Channel.Factory.UNLIMITED)

  init {
    // This runs on any close, local or peer-initiated, so the state flow and the queue are always
    // finalized here.
    nettyChannel.closeFuture()
      .addListener {
        connectedStateFlow.value = false
        messagesChannel.close()
      }
  }

  /**
   * Set by the first closeFuture call, so this instance writes at most one close frame.
   */
  private val sentCloseMessage = AtomicBoolean()

  override val isConnected: StateFlow<Boolean>
    get() = connectedStateFlow

  override val incomingMessages: ReceiveChannel<Request>
    get() = messagesChannel

  override suspend fun send(data: Response) {
    val encoded = codec.encodeResponse(data)
    val frame = BinaryWebSocketFrame(Unpooled.wrappedBuffer(encoded))
    val future = nettyChannel.writeAndFlush(frame)
    future.awaitSuspend()
  }

  private fun closeFuture(): ChannelFuture {
    // The first caller writes a close frame and closes the channel once that write completes. Any
    // later call closes the channel directly, for example when the peer's close frame answers a
    // local close.
    return if (!sentCloseMessage.getAndSet(true))
      nettyChannel.writeAndFlush(
        CloseWebSocketFrame(WebSocketCloseStatus.NORMAL_CLOSURE),
      )
        .addListener(ChannelFutureListener.CLOSE)
    else
      nettyChannel.close()
  }

  override suspend fun close() {
    val future = closeFuture()
    future.awaitSuspend()
  }

  override fun messageReceived(context: ChannelHandlerContext, frame: WebSocketFrame) {
    when (frame) {
      is PongWebSocketFrame -> {
        // DO NOTHING
      }

      is PingWebSocketFrame -> {
        // retain adds a reference so the ping's payload buffer can also serve as the pong's
        // content.
        context.channel().writeAndFlush(PongWebSocketFrame(frame.content().retain()))
      }

      is BinaryWebSocketFrame -> {
        val buf = frame.content()
        val data = buf.readAllToArray()
        try {
          val parsed = codec.decodeRequest(data)
          // runBlocking bridges to the suspending send. Because the queue has unlimited capacity,
          // it returns without waiting for a consumer.
          runBlocking {
            messagesChannel.send(parsed)
          }
        }
        catch (ex: SerializationException) {
          // A frame that fails to decode is dropped and the connection stays open.
          logger.warn("Unable to deserialize data item in websocket connection $id", ex)
        }
      }

      is CloseWebSocketFrame -> {
        logger.info("Websocket ($id) closed: ${frame.statusCode()} ${frame.reasonText()}")
        messagesChannel.close()
        // Replies with a close frame unless one was already sent.
        closeFuture()
      }

      is TextWebSocketFrame -> {
        // Text frames are logged and otherwise ignored.
        logger.info("Unexpected text message in station websocket ($id): ${frame.text()}")
      }
    }
  }
}
