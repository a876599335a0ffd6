/*
 * Adapts Netty futures to suspending calls, ties a coroutine scope to a channel's lifetime, and
 * copies buffer contents into byte arrays.
 */
package com.intellij.station.comms.common.netty.util

import io.netty.buffer.ByteBuf
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import io.netty.util.concurrent.Future
import io.netty.util.concurrent.GenericFutureListener
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Suspends until the future completes, then resumes with its result or throws its cause.
 */
suspend fun <T> Future<T>.awaitSuspend(): T = suspendCancellableCoroutine { continuation ->
    addListener(GenericFutureListener<Future<T>> {
        if (it.isSuccess) {
            continuation.resume(it.get())
        } else {
            continuation.resumeWithException(it.cause())
        }
    })
}

/**
 * Waits for the channel future to succeed and returns its channel; a failure is thrown as the
 * future's cause.
 */
suspend fun ChannelFuture.awaitSuspend(): Channel {
    this.awaitSuspend<Void>()
    return this.channel()
}

fun Channel.boundedScope(parentScope: CoroutineScope, name: String?): CoroutineScope {
    // The new Job is a child of the parent's job, so cancelling the parent also cancels this
    // scope; the name is added only when one is given.
    val scope = CoroutineScope(parentScope.coroutineContext + Job(parentScope.coroutineContext.job)
            + if (name != null) CoroutineName(name) else EmptyCoroutineContext)
    closeFuture().addListener {
        scope.cancel("Channel closed")
    }

    return scope
}

/**
 * Reads every readable byte and advances the reader index; the buffer is not released here.
 */
fun ByteBuf.readAllToArray(): ByteArray =
    ByteArray(readableBytes()).also {
        readBytes(it)
    }
