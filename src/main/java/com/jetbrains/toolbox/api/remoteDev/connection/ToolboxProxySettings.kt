package com.jetbrains.toolbox.api.remoteDev.connection

/**
 * The app's proxy settings, as a plugin reaches them.
 */
interface ToolboxProxySettings
