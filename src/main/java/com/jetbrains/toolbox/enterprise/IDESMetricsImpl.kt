/*
 * Times suspend blocks and, when the enterprise server URL belongs to a fixed domain, turns each
 * timing into an analytics URL with encoded query parameters. measureDuration feeds logParams,
 * which queues the URL on a bounded channel. A coroutine started at construction drains that
 * channel and posts each URL in order.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.extensions.belongsToDomain
import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.network.BasicDownloadManager
import java.net.URI
import java.net.URLEncoder
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class IDESMetricsImpl(
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val downloadManager: BasicDownloadManager,
  coroutineScope: CoroutineScope,
) : IDESMetrics {

  /**
   * Holds up to 10 URLs; when it is full, the newest one is dropped and logged, so send never
   * suspends.
   */
  val channel = Channel<String>(10, onBufferOverflow = BufferOverflow.DROP_LATEST) { Logger.warn("Channel overflow when logging metric, dropping: $it") }

  /**
   * False when the config, machine config or URL is null, or when the URL fails to parse.
   */
  private val shouldReportStats: StateFlow<Boolean> = enterpriseConfigManager.config.mapState { config ->
    config?.machineConfig?.tbeServerUrl?.let {
      try {
        URI(it).belongsToDomain("labs.jb.gg")
      } catch (ex: Exception) {
        Logger.warn(ex) { "Failed to parse tbeServerUrl" }
        false
      }
    } ?: false
  }

  init {
    coroutineScope.launch {
      channel.receiveAsFlow()
        .collect {
          try {
            Logger.debug { "Sending IDES metric: $it" }
            downloadManager.createSession().post(
              url = it,
              query = emptyMap(),
            )
          } catch (ex: Exception) {
            Logger.warn(ex) { "Failed to log metric: $it" }
          }
        }
    }.invokeOnCompletion {
      if (it != null) Logger.error(it, "Failed to log metrics") else Logger.info("Logging metrics finished")
    }
  }

  override suspend fun <T> measureDuration(id: String, block: suspend () -> T): T {
    // The block runs either way; only timing and reporting are skipped.
    if (!shouldReportStats.value) return block()
    val mark = TimeSource.Monotonic.markNow()
    val result = block()
    val duration = mark.elapsedNow()

    try {
      logParams(
        mapOf(
          "id" to id,
          "duration" to duration.inWholeMilliseconds.toString(),
        )
      )
    } catch (ex: Exception) {
      Logger.error(ex) { "Failed to log metric from $id" }
    }

    return result
  }

  private suspend fun logParams(params: Map<String, String>) {
    // The config is read again here, so a null config or URL quietly sends nothing.
    val machineConfig = enterpriseConfigManager.config.value?.machineConfig ?: return
    val serverUrl = machineConfig.tbeServerUrl ?: return
    Logger.info("Logging IDES metric: $params")

    // Caller keys override the defaults; id "x" taking 1500 ms gives
    // kind=TBXIDES&v=1&id=x&duration=1500.
    val paramsEncoded = (defaultParams + params).map { (key, value) ->
      "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
    }
      .joinToString("&")

    val query = "$serverUrl/api/analytics/event-logs?$paramsEncoded"

    channel.send(query)
  }

  companion object {
    private val defaultParams = mapOf(
      "kind" to "TBXIDES",
      "v" to "1",
    )
  }
}
