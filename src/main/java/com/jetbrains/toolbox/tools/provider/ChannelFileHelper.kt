/*
 * Declares suspending storage for tool instances keyed by channel id: read all entries, write one,
 * keep only the given ids, or remove one.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance

interface ChannelFileHelper {

    suspend fun readAll(): Map<ChannelId, ToolInstance?>

    suspend fun write(id: ChannelId, instance: ToolInstance)

    suspend fun retain(channelIds: Collection<ChannelId>)

    suspend fun remove(id: ChannelId)
}
