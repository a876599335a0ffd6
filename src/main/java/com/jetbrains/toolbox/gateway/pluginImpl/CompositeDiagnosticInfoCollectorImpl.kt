/*
 * Runs each diagnostic collector in list order against the same logs folder. A failing collector
 * is logged and skipped, so the others still run.
 */
package com.jetbrains.toolbox.gateway.pluginImpl

import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import java.util.concurrent.CancellationException
import org.tinylog.kotlin.Logger

class CompositeDiagnosticInfoCollectorImpl(private val collectors: List<DiagnosticInfoCollector>): DiagnosticInfoCollector {
  override suspend fun collectAdditionalDiagnostics(logsRootFolder: java.nio.file.Path) {
    for (collector in collectors) {
      try {
        collector.collectAdditionalDiagnostics(logsRootFolder)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Throwable) {
        Logger.warn(e, "Failed to collect additional diagnostics from collector: ${collector::class.java.simpleName}")
      }
    }
  }

}
