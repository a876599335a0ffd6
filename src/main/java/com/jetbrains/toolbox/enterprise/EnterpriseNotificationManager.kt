/*
 * Records plugin info reported for tool instances, grouped by installation directory. Each entry
 * is keyed by the current clock time plus a global sequence number.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.intellij.notifications.PluginInfo
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class EnterpriseNotificationManager(private val clock: Clock) {

    /**
     * Shared by all maps so every entry gets a distinct, increasing order value.
     */
    private val counter = AtomicLong()

    /**
     * Outer key is the installation directory string; inner maps hold one entry per recorded
     * plugin info.
     */
    private val installedPlugins: MutableMap<String, ConcurrentHashMap<UniqueTimeKey, PluginInfo>> = ConcurrentHashMap()

    private val disabledPlugins: MutableMap<String, ConcurrentHashMap<UniqueTimeKey, PluginInfo>> = mutableMapOf()

    private val vmOptionsChanged: ConcurrentHashMap<String, Instant> = ConcurrentHashMap()

    fun addInstalledPluginInfo(item: ToolInstance, info: PluginInfo) {
        addInfo(item, info, installedPlugins)
    }

    private fun addInfo(item: ToolInstance, info: PluginInfo, map: MutableMap<String, ConcurrentHashMap<UniqueTimeKey, PluginInfo>>) {
        // computeIfAbsent creates a tool's inner map on first use; later calls add to it.
        map.computeIfAbsent(item.key()) { ConcurrentHashMap<UniqueTimeKey, PluginInfo>() }[UniqueTimeKey(clock.now(), counter.incrementAndGet())] = info
    }

    /**
     * Instances sharing an installation directory share one group.
     */
    private fun ToolInstance.key(): String {
        return channel.installationDirectory.toString()
    }

    /**
     * order keeps two entries recorded at the same instant distinct, e.g. (t, 1) and (t, 2).
     */
    private data class UniqueTimeKey(val time: Instant, val order: Long)
}
