/*
 * Describes one plugin download: its id, URL, optional source and eTag.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.feed.PluginId
import okhttp3.HttpUrl

data class PluginDownloadData(val pluginId: PluginId, val url: HttpUrl, val source: String? = null, val eTag: String? = null)
