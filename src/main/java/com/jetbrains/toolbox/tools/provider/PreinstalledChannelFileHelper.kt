/*
 * Supplies preinstalled channels keyed by their channel id.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.PreinstalledChannel

interface PreinstalledChannelFileHelper {
    fun getAll(): Map<ChannelId, PreinstalledChannel>
}
