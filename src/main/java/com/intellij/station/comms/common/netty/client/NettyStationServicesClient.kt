/*
 * Calls a station server over its Unix domain socket, making one HTTP/1.1 POST per call. Each
 * request opens its own connection on an event loop shared by every instance and encodes the body
 * with the service's codec. It then waits for the single aggregated response and closes the
 * connection whether the call succeeds or fails. A status other than OK becomes a
 * StationHttpException that carries the status code.
 */
package com.intellij.station.comms.common.netty.client

import com.intellij.station.comms.common.StationHttpException
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.StationServicesClient
import com.intellij.station.comms.common.netty.server.RootHandler
import com.intellij.station.comms.common.netty.util.NettyThreadFactory
import com.intellij.station.comms.common.netty.util.SingleMessageFutureChannelInboundHandler
import com.intellij.station.comms.common.netty.util.awaitSuspend
import com.intellij.station.comms.common.netty.util.readAllToArray
import io.netty.bootstrap.Bootstrap
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelInitializer
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.nio.NioDomainSocketChannel
import io.netty.handler.codec.http.DefaultFullHttpRequest
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpClientCodec
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import java.net.UnixDomainSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.future.await

/**
 * Calls the services of the station server at [address] (the app's, or an IDE's), one connection a
 * request, sending [headers] (such as the caller's IDE id) with each.
 */
class NettyStationServicesClient(
  private val address: UnixDomainSocketAddress,
  private val headers: Map<String, String> = emptyMap(),
) : StationServicesClient {
  override suspend fun <Request, Response> request(metaInfo: ServiceMetaInfo<Request, Response>, request: Request): Response {
    // Created before connecting so that the pipeline set up in initChannel already holds it when
    // the response arrives.
    val responseHandler = SingleMessageFutureChannelInboundHandler(FullHttpResponse::class.java)
    val channel = Bootstrap()
      .group(group)
      .channel(NioDomainSocketChannel::class.java)
      .handler(object : ChannelInitializer<Channel>() {
        override fun initChannel(channel: Channel) {
          // The aggregator joins the response into one FullHttpResponse, up to the same size limit
          // the server uses for requests.
          channel.pipeline().addLast(HttpClientCodec(), HttpObjectAggregator(RootHandler.maxContentLength), responseHandler)
        }
      })
      .connect(address).awaitSuspend()
    try {
      val body = metaInfo.codec.encodeRequest(request)
      // Every service is a POST to its endpoint path; the encoded bytes are wrapped, not copied,
      // as the body.
      val httpRequest = DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, metaInfo.endpoint, Unpooled.wrappedBuffer(body))
      httpRequest.headers().set(HttpHeaderNames.HOST, "localhost")
      httpRequest.headers().set(HttpHeaderNames.CONTENT_TYPE, metaInfo.codec.contentType)
      httpRequest.headers().set(HttpHeaderNames.CONTENT_LENGTH, body.size)
      // The caller's headers are set after the fixed ones, so one with the same name replaces
      // Host, Content-Type or Content-Length.
      headers.forEach { (name, value) -> httpRequest.headers().set(name, value) }
      channel.writeAndFlush(httpRequest).awaitSuspend()
      // The handler is closed when this block ends, whether the response was decoded or an
      // exception was thrown.
      responseHandler.use {
        val response = it.future.await()
        val bytes = response.content().readAllToArray()
        // For a failing status, the exception message is the endpoint, the status and the response
        // body as text, for example "/x: 404 Not Found" followed by the body.
        if (response.status() != HttpResponseStatus.OK) {
          throw StationHttpException(response.status().code(), "${metaInfo.endpoint}: ${response.status()} ${bytes.decodeToString()}")
        }
        return metaInfo.codec.decodeResponse(bytes)
      }
    } finally {
      // Runs on every path, including a failed write, a failing status or cancellation, so no
      // connection outlives its call.
      channel.close()
    }
  }

  private companion object {
    /**
     * One I/O thread serves the connections of all clients in the process.
     */
    val group = MultiThreadIoEventLoopGroup(1, NettyThreadFactory("station client", AtomicInteger()), NioIoHandler.newFactory())
  }
}
