/*
 * Contract for usage statistics. It exposes a logger, opens the event log, forces an analytics
 * dump, reports service state and schedules suspending collection actions.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger

interface StatisticsManager {
    suspend fun openEventLog()

    suspend fun forcedDumpJBAnalytics()

    val logger: FeatureUsageLogger

    fun reportServiceState(serviceManager: ServiceManager)

    fun scheduleStateCollectionTask(action: suspend () -> Unit)
}
