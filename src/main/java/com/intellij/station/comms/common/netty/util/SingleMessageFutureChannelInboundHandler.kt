/*
 * Captures the first message of type T into a future and removes itself from the pipeline; an
 * exception instead completes the future exceptionally. Auto-release is off, so the message stays
 * alive for whoever reads the future.
 */
package com.intellij.station.comms.common.netty.util

import io.netty.channel.ChannelHandlerContext
import io.netty.util.ReferenceCountUtil
import java.util.concurrent.CompletableFuture

class SingleMessageFutureChannelInboundHandler<T>(clazz: Class<T>) : SimpleChannelInboundHandlerAdapter<T>(clazz, false), AutoCloseable {
    val future = CompletableFuture<T>()

    override fun messageReceived(context: ChannelHandlerContext, message: T) {
        context.pipeline().remove(this)
        future.complete(message)
    }

    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        ctx.pipeline().remove(this)
        future.completeExceptionally(cause)
    }

    override fun close() {
        // thenAccept runs only on normal completion, so a message that arrives after close is
        // still released; an exceptional completion has nothing to release.
        future.thenAccept {
            releaseMessage(it)
        }
    }

    private fun releaseMessage(message: T) {
        ReferenceCountUtil.release(message)
    }
}
