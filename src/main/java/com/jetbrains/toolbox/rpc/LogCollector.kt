/*
 * Replays each remote agent log line into local structured logging, tagged with that agent's
 * process address.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.common.logging.StructuredLogging
import kotlinx.coroutines.flow.FlowCollector
import org.tinylog.kotlin.Logger

/*
 * Handles logs coming from a remote agent
 */
internal class LogCollector(private val client: RemoteToolboxRpcClient) : FlowCollector<String> {
  override suspend fun emit(value: String) {
    // Lines the parser rejects are logged raw as errors instead of being dropped.
    if (StructuredLogging.tryLogFromStructuredLoggingOutput(value, client.process.address).not()) {
      Logger.error("Unable to parse remote structured logging line: $value")
    }
  }
}
