package com.jetbrains.toolbox.gateway.pluginImpl

import com.jetbrains.toolbox.api.remoteDev.connection.ToolboxProxySettings
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope

/**
 * The app's proxy settings as a plugin reaches them, over the app's settings and its downloads.
 */
class ToolboxProxySettingsImpl(
    private val settingsManager: SettingsManager,
    private val downloadManager: DownloadManager,
    private val scope: CoroutineScope,
) : ToolboxProxySettings
