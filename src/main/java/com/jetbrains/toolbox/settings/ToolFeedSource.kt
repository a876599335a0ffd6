package com.jetbrains.toolbox.settings

import kotlinx.serialization.Serializable

/**
 * Where the tool feed is read from: the production or staging service, a local file
 * (InternalSettings.toolFeedFilePath) or a URL (InternalSettings.toolFeedUrl).
 */
@Serializable
enum class ToolFeedSource { PRODUCTION, STAGING, FILE, URL }
