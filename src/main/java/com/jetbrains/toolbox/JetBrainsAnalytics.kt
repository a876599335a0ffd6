/*
 * Declares how usage statistics are recorded to a log file, switched on or off, and sent. It also
 * declares how state snapshots of settings, tools, accounts, services and region are added.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

interface JetBrainsAnalytics {

    val logFile: Path

    suspend fun flushEventLogFile()

    val enabled: Boolean
    suspend fun enable(value: Boolean)

    suspend fun forceSend()

    val logger: FeatureUsageLogger

    /**
     * sendReport defaults to false, so callers can record settings states without sending them.
     */
    fun addSettingsStates(settings: SelfSettings, remoteDevSettings: SelfSettings, sendReport: Boolean = false)
    fun addToolStatuses(tools: Map<ChannelId, ToolInstance>)
    fun addUserStates(accountManager: AccountManager)
    fun addServiceState(serviceManager: ServiceManager)
    fun addRegionState(region: UIRegion)
}
