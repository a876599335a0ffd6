/*
 * Carries kRPC text messages over a process's reader and writer, one message per line. A reader
 * coroutine starts on the first receive or on startTransport. It feeds lines into an unbounded
 * channel that receive drains. Each send writes its line under a mutex, so concurrent sends never
 * interleave. All of this runs in a scope whose supervisor job is a child of the outer scope's
 * job. When the stream ends or fails, the channel is closed and that job is cancelled, which ends
 * the transport.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.rpc.metrics.TransportMetrics
import com.jetbrains.toolbox.settings.SelfSettings
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.rpc.krpc.KrpcTransport
import kotlinx.rpc.krpc.KrpcTransportMessage
import org.tinylog.kotlin.Logger

/**
 * kRPC messages over the process's streams, one JSON message a line, after the handshake's
 * lines. The streams are those of an SSH tunnel or a local socket, so [encrypt] adds nothing on
 * top of them.
 */
class RemoteToolboxStreamTransportImpl(
  private val process: RemoteToolboxProcess,
  outerScope: CoroutineScope,
  private val encrypt: Boolean,
  private val selfSettings: StateFlow<SelfSettings>,
) : RemoteToolboxStreamTransport {
  val address: String get() = process.address

  /**
   * A child of the outer job, so cancelling the outer scope ends the transport. Being a
   * supervisor, a failing child coroutine here does not cancel its siblings.
   */
  private val job = SupervisorJob(outerScope.coroutineContext[Job])
  private val scope = CoroutineScope(outerScope.coroutineContext + job)
  /**
   * The capacity is unlimited, so the reader never suspends on a slow consumer. Lines wait here
   * until receive takes them.
   */
  private val incoming = Channel<KrpcTransportMessage>(Channel.UNLIMITED)
  private val writeMutex = Mutex()

  /**
   * Lazy, so the coroutine is launched only on first access. Later startTransport or receive calls
   * only call start on a job that is already running, which does nothing.
   */
  private val reader: Job by lazy {
    scope.launch(Dispatchers.IO) {
      try {
        while (true) {
          // readLine returns null at end of stream, which ends the loop normally. Empty lines are
          // skipped, so kRPC never gets an empty message.
          val line = process.reader.readLine() ?: break
          if (line.isNotEmpty()) incoming.send(KrpcTransportMessage.StringMessage(line))
        }
        Logger.info("Transport for $address: the other side closed the stream")
      } catch (e: Exception) {
        Logger.info("Transport for $address closed: ${e.message}")
      } finally {
        // Closing the channel makes a waiting or later receive fail instead of suspending forever.
        // Cancelling the job stops every coroutine of this scope, including the metrics.
        incoming.close()
        job.cancel()
      }
    }
  }

  /**
   * The metrics setting is read once, on first use, so later changes to it do not affect this
   * transport.
   */
  override val krpcTransport: KrpcTransport by lazy { getTransport(selfSettings.value.internal.logTransportMetrics) }

  override fun startTransport() {
    reader.start()
  }

  /**
   * With [logMetrics], the size of every call is logged, summed by method.
   */
  fun getTransport(logMetrics: Boolean): KrpcTransport {
    val metrics = if (logMetrics) TransportMetrics("Transport metrics for $address", scope) else null
    return object : KrpcTransport {
      override val coroutineContext: CoroutineContext = scope.coroutineContext

      override suspend fun send(message: KrpcTransportMessage) {
        // Only string messages can be sent; a binary message throws IllegalStateException before
        // anything is written.
        val text = (message as? KrpcTransportMessage.StringMessage)?.value
          ?: error("Only text messages are sent over $address")
        metrics?.log(message)
        // The mutex keeps the text, its newline and the flush of one message together, so two
        // concurrent sends cannot mix their lines on the stream.
        writeMutex.withLock {
          withContext(Dispatchers.IO) {
            process.writer.write(text)
            process.writer.newLine()
            process.writer.flush()
          }
        }
      }

      override suspend fun receive(): KrpcTransportMessage {
        // Starting here means a caller need not call startTransport before the first receive.
        startTransport()
        return incoming.receive().also { metrics?.log(it) }
      }
    }
  }
}
