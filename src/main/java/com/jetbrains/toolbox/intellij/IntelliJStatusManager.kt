package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.ToolStatusManager
import com.jetbrains.toolbox.tools.model.ChannelId

/**
 * Follows the status that running IntelliJ-based tools of installed channels report.
 */
interface IntelliJStatusManager : ToolStatusManager<ChannelId, IntelliJStatusJson>
