package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.ApplicationType

/**
 * A tool is identified by its feed application type.
 */
typealias ToolId = ApplicationType
