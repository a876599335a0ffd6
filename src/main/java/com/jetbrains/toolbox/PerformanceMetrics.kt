package com.jetbrains.toolbox

/**
 * Telemetry chunking is opt-in, because the flag defaults to false.
 */
interface PerformanceMetrics {
    /**
     * Updates the performance metrics data.
     */
    fun updatePerformanceData(allowResultingMetricsForTelemetryChunking: Boolean = false)
}
