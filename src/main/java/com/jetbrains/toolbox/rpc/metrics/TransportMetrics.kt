/*
 * Gathers the sizes of kRPC string messages per call and logs them as periodic summaries. log
 * reads the callId from each message's JSON, shortens it, and sends the id with the message length
 * into an unbounded channel. A coroutine launched at construction drains that channel into a map
 * of count and total size per call. When no message arrives within the debounce timeout, it writes
 * a table sorted by size at debug level and clears the map.
 */
package com.jetbrains.toolbox.rpc.metrics

import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.common.jsonx
import java.util.concurrent.CancellationException

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.rpc.krpc.KrpcTransportMessage
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

import org.tinylog.kotlin.Logger

class TransportMetrics(
  private val name: String,
  scope: CoroutineScope,
  private val debounceTimeout: Duration = 1.toDuration(DurationUnit.SECONDS),
) {
  private val logChannel = Channel<Pair<String, Int>>(Channel.UNLIMITED)
  /**
   * The ${'$'} template puts a literal dollar sign into the raw string. Because the package group
   * is greedy, only the last dotted segment before the stub is captured as class.
   */
  private val regex: Regex = Regex("""\d+:(?:.+\.)*(?<class>.+)\.`\${'$'}rpcServiceStub`\.`(?<method>.+)\${'$'}rpcMethod`:\d+""")

  init {
    scope.launch {
      /**
       * callId to metric
       * Only for logging
       */
      val metrics = mutableMapOf<String, Metric>()
      while (true) {
        val msg = select {
          logChannel.onReceive { it }

          // We don't want to print logs constantly, it's time to print when Channel is empty
          if (metrics.isNotEmpty())
            // The timeout is only added when metrics are pending. With an empty map, select waits
            // on receive alone, so a null result always means there is data to flush.
            onTimeout(debounceTimeout) { null }
        }

        if (msg != null) {
          val (callId, size) = msg
          // For example, messages of 100 and 300 characters for the same call give a count of 2
          // and a total of 400.
          metrics.compute(callId) { _, old ->
            // Metric is immutable and safe to use without sync
            (old ?: Metric(0, 0L))
              .let { it.copy(count = it.count + 1, totalSize = it.totalSize + size) }
          }
        }
        else {
          val logMessage = buildString {
            append(name).appendLine()

            metrics.entries.sortedByDescending { it.value.totalSize }.forEach { (k, v) ->
              append("${k.padEnd(60)}: ${v.totalSize.bytes.padEnd(11)}= ${v.avgSize.bytes.padEnd(11)}*${v.count}").appendLine()
            }

            val totalSize = metrics.values.sumOf { it.totalSize }
            append("Total: ${totalSize.bytes}").appendLine()
          }

          Logger.debug(logMessage)
          // Clearing the map means each summary covers only the messages since the previous one.
          metrics.clear()
        }
      }
    }
  }

  suspend fun log(message: KrpcTransportMessage) {
    // Non-string messages are ignored.
    if (message !is KrpcTransportMessage.StringMessage) return

    // A message whose JSON fails to parse or has no callId is dropped without being counted.
    val callId = try {
      jsonx.decodeFromString<JsonObject>(message.value)["callId"]?.jsonPrimitive?.content?.let(::shorten)
    }
    catch (c: CancellationException) {
      throw c
    }
    catch (t: Throwable) {
      Logger.error("Failed to parse '${message.value}': ${t.message}")
      null
    } ?: return

    // The size is the string length in characters, not encoded bytes. On an unlimited channel,
    // send does not wait for capacity.
    logChannel.send(callId to message.value.length)
  }

  /**
   * Transform noisy RPC call name
   *  "<id>:<package>.<Class>.`$rpcServiceStub`.`<method>$rpcMethod`:<n>"
   * to the short form:
   *  <Class>.<method>
   * Names that don't match are returned unchanged.
   */
  private fun shorten(s: String): String {
    val matchResult = regex.matchEntire(s) ?: return s
    val clazz = matchResult.groups["class"]?.value ?: return s
    val method = matchResult.groups["method"]?.value ?: return s
    return "$clazz.$method"
  }

  /**
   * Passes 0 to humanFileSize for values below 1024 and 1 otherwise.
   */
  private val Long.bytes: String get() = humanFileSize(if (this < 1024) 0 else 1)

  data class Metric(
    val count: Int,
    val totalSize: Long,
  ) {
    // Uses integer division, computed once at construction. For example, 400 over 3 calls gives
    // 133, and a count of zero gives 0.
    val avgSize: Long = if (count == 0) 0 else totalSize / count
  }
}
