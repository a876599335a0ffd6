package com.jetbrains.toolbox.api.remoteDev

/**
 * Whether the environment's status or contents are shown, and whether a client is connected to
 * its IDE.
 */
data class EnvironmentVisibilityState(
    val statusVisible: Boolean,
    val contentsVisible: Boolean,
    val isBackendConnected: Boolean
)
