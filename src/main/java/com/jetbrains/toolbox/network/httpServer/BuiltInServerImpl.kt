/*
 * Starts a Netty HTTP server on the loopback address at an OS-chosen port and routes requests by
 * path. start builds one event loop group, installs a codec, an aggregator and an
 * HttpRequestDelegator on each accepted connection, and binds. It then wraps the bound channel and
 * its actual address in an instance and logs that instance's info string.
 */
package com.jetbrains.toolbox.network.httpServer

import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.EventLoopGroup
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.util.concurrent.FastThreadLocalThread
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.spi.SelectorProvider
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.tinylog.kotlin.Logger

/**
 * Built-in HTTP server bound to the loopback address.
 * Use [start] to create and start an instance.
 */
class BuiltInServerImpl private constructor(
    override val address: InetAddress,
    override val port: Int,
    private val eventLoopGroup: EventLoopGroup,
    private val childEventLoopGroup: EventLoopGroup,
    private val channel: Channel,
    private val handlerNamesMap: Map<String, String>
) : BuiltInServer {
    private val _isWorking = AtomicBoolean(true)

    val info: String

    init {
        info = getInfoString()
    }

    private fun getInfoString(): String {
        val handlersInfo = handlerNamesMap.map { "${it.key}: ${it.value}" }.joinToString(separator = "\n")
        return "Address: ${address.hostAddress} Port: $port\nRegistered handlers:\n$handlersInfo"
    }

    companion object {
        private class BuiltInServerThreadFactory : ThreadFactory {
            private val counter = AtomicInteger()

            override fun newThread(r: Runnable): Thread {
                // The counter starts at zero, so threads are named "Netty Builtin Server 1", "… 2"
                // in creation order.
                return FastThreadLocalThread(r, "Netty Builtin Server ${counter.incrementAndGet()}")
            }
        }

        private fun createServerBootstrap(
            parentEventLoopGroup: EventLoopGroup,
            childEventLoopGroup: EventLoopGroup
        ): ServerBootstrap {
            val bootstrap = ServerBootstrap()
                .group(parentEventLoopGroup, childEventLoopGroup)
                .channel(NioServerSocketChannel::class.java)
            // TCP_NODELAY sends small responses without Nagle batching, and SO_KEEPALIVE makes the
            // OS probe idle connections.
            bootstrap
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childOption(ChannelOption.SO_KEEPALIVE, true)
            return bootstrap
        }

        private fun bind(bootstrap: ServerBootstrap): Channel {
            val address = Inet4Address.getLoopbackAddress()
            // Port 0 lets the OS choose a free port. sync blocks until the bind finishes and
            // rethrows a bind failure, so start fails rather than returning an unbound server.
            return bootstrap.bind(address, 0).sync().channel()
        }

        fun start(handlers: List<HttpRequestHandler>): BuiltInServerImpl {
            val provider = SelectorProvider.provider()
            val factory = BuiltInServerThreadFactory()
            // The same two threads serve both the accepting and the per-connection roles.
            val eventLoopGroup = MultiThreadIoEventLoopGroup(2, factory, NioIoHandler.newFactory(provider))
            val bootstrap = createServerBootstrap(eventLoopGroup, eventLoopGroup)
            bootstrap.childHandler(object : ChannelInitializer<Channel>() {
                override fun initChannel(ch: Channel) {
                    // The aggregator hands the delegator one FullHttpRequest per request, with a
                    // body limit of Int.MAX_VALUE bytes. Each connection gets its own delegator.
                    ch.pipeline().addLast(
                        HttpServerCodec(),
                        HttpObjectAggregator(Int.MAX_VALUE),
                        HttpRequestDelegator(handlers)
                    )
                }
            })
            val channel = bind(bootstrap)
            // The real port is read back from the channel because 0 was requested.
            val address = channel.localAddress() as InetSocketAddress
            val inetAddress: InetAddress = address.address
            val port = address.port
            // When handlers share a path, only the last one's class name is kept here.
            val handlerNamesMap = handlers.associate { Pair(it.path, it.javaClass.simpleName) }
            val server = BuiltInServerImpl(
                inetAddress,
                port,
                eventLoopGroup,
                eventLoopGroup,
                channel,
                handlerNamesMap
            )
            Logger.info("Built-in server started. ${server.info}")
            return server
        }
    }
}
