/*
 * Forwards Netty's channelRead0 to an abstract messageReceived, so subclasses implement only that
 * method. The constructors pass the message type and the auto-release flag through to
 * SimpleChannelInboundHandler.
 */
package com.intellij.station.comms.common.netty.util

import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler

abstract class SimpleChannelInboundHandlerAdapter<T> : SimpleChannelInboundHandler<T> {
    constructor(clazz: Class<T>, autoRelease: Boolean) : super(clazz, autoRelease)
    constructor() : super()

    override fun channelRead0(ctx: ChannelHandlerContext, msg: T) {
        messageReceived(ctx, msg)
    }

    protected abstract fun messageReceived(context: ChannelHandlerContext, message: T)
}
