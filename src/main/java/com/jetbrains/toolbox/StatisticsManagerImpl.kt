package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okio.FileSystem
import org.tinylog.kotlin.Logger

/**
 * Reports the app's state into the usage statistics and sends what was recorded, once every
 * statistics period (an internal setting).
 */
class StatisticsManagerImpl(
    private val analytics: JetBrainsAnalytics,
    private val settingsManager: SettingsManager,
    private val toolManager: ToolManager,
    private val serviceManager: Lazy<ServiceManager>,
    private val accountManager: AccountManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val fileSystem: FileSystem,
    private val scope: CoroutineScope,
) : StatisticsManager {
    private val stateCollectionTasks = CopyOnWriteArrayList<suspend () -> Unit>()

    override val logger: FeatureUsageLogger
        get() = analytics.logger

    init {
        scope.launch {
            while (isActive) {
                delay(settingsManager.settings.value.internal.statisticsPeriod)
                if (analytics.enabled) {
                    collectStates()
                    analytics.flushEventLogFile()
                }
            }
        }
    }

    private suspend fun collectStates() {
        try {
            val settings = settingsManager.settings.value
            analytics.addSettingsStates(settings, settings)
            analytics.addToolStatuses(toolManager.model.value.mapNotNull { (id, state) -> state.toToolInstanceOrNull()?.let { id to it } }.toMap())
            analytics.addUserStates(accountManager)
            analytics.addServiceState(serviceManager.value)
            stateCollectionTasks.forEach { it() }
        } catch (t: Throwable) {
            Logger.warn(t, "Failed to collect usage statistics states")
        }
    }

    override suspend fun openEventLog() {
        if (!fileSystem.exists(analytics.logFile)) {
            analytics.logFile.parent?.let { fileSystem.createDirectories(it) }
            fileSystem.write(analytics.logFile) {}
        }
        osIntegrationManager.openPath(analytics.logFile)
    }

    override suspend fun forcedDumpJBAnalytics() {
        collectStates()
        analytics.forceSend()
    }

    override fun reportServiceState(serviceManager: ServiceManager) {
        analytics.addServiceState(serviceManager)
    }

    override fun scheduleStateCollectionTask(action: suspend () -> Unit) {
        stateCollectionTasks += action
    }

    fun reportRegion(region: UIRegion) {
        analytics.addRegionState(region)
    }

    /**
     * Events not yet sent are dropped when statistics are turned off.
     */
    fun onSettingsChange(newSettings: SelfSettings, oldSettings: SelfSettings) {
        if (oldSettings.statistics.enabled && !newSettings.statistics.enabled) {
            fileSystem.delete(analytics.logFile, mustExist = false)
        }
    }
}
