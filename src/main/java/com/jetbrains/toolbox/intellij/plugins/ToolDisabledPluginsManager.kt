/*
 * Contract for reading, saving and removing the disabled plugin IDs of a tool instance. matches
 * tells whether an implementation handles that instance.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance

interface ToolDisabledPluginsManager {

    fun matches(toolInstance: ToolInstance): Boolean
    
    suspend fun getDisabledPluginsIds(toolInstance: ToolInstance): List<PluginId>

    suspend fun saveDisabledPluginsIds(toolInstance: ToolInstance, pluginIds: List<PluginId>)

    suspend fun removeDisabledPluginsIds(toolInstance: ToolInstance)
}
