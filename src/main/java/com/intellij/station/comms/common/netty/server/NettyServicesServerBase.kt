package com.intellij.station.comms.common.netty.server

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.netty.util.NettyThreadFactory
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelInitializer
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.nio.NioServerDomainSocketChannel
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpServerCodec
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import org.slf4j.LoggerFactory

/**
 * The station server: HTTP and websockets on the Unix domain socket that [hostApplication] names,
 * each request dispatched by its path to the host's handlers. A link at the host's additional
 * address points to the socket. It stops with [scope].
 */
open class NettyServicesServerBase(
  scope: CoroutineScope,
  private val hostApplication: ServicesServerHostApplication,
) : AutoCloseable {
  private val group = MultiThreadIoEventLoopGroup(2, NettyThreadFactory("station", counter), NioIoHandler.newFactory())
  private val address = hostApplication.getBindAddress()
  private val link = hostApplication.getAdditionalLinkAddress()
  private val channel: Channel

  init {
    // A socket file left by an earlier run would make the bind fail.
    Files.deleteIfExists(address.path)
    address.path.parent?.let { Files.createDirectories(it) }
    channel = ServerBootstrap()
      .group(group)
      .channel(NioServerDomainSocketChannel::class.java)
      .childHandler(object : ChannelInitializer<Channel>() {
        override fun initChannel(channel: Channel) {
          channel.pipeline().addLast(HttpServerCodec(), HttpObjectAggregator(RootHandler.maxContentLength), RootHandler(scope, hostApplication))
        }
      })
      .bind(address).sync().channel()
    if (link != null) {
      Files.deleteIfExists(link.path)
      Files.createSymbolicLink(link.path, address.path)
    }
    logger.info("Station server listens on ${address.path}")
    scope.coroutineContext.job.invokeOnCompletion { close() }
  }

  override fun close() {
    channel.close().syncUninterruptibly()
    group.shutdownGracefully()
    Files.deleteIfExists(address.path)
    link?.let { Files.deleteIfExists(it.path) }
  }

  private companion object {
    val logger = LoggerFactory.getLogger(NettyServicesServerBase::class.java)
    val counter = AtomicInteger()
  }
}
