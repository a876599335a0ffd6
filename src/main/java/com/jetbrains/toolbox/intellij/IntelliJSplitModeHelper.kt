package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.EphemeralTool

/**
 * Reads and toggles the split mode launch argument of IntelliJ-based tools.
 */
interface IntelliJSplitModeHelper {

    /**
     * Whether Split mode launch argument is present and supported for channel/tool.
     * NULL means that split mode is not available for the tool.
     */
    fun getSplitModeState(channel: Channel, tool: EphemeralTool): Boolean?

    fun setSplitModeState(channel: Channel, isEnabled: Boolean): Channel
}
