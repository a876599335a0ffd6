package com.jetbrains.toolbox.gateway

/**
 * What a remote IDE backend in unattended mode reports about itself: its process, versions,
 * responsiveness and the links that join it.
 */
data class UnattendedHostStatus(
    val appPid: Long,
    val appVersion: String,
    val runtimeVersion: String,
    val unattendedMode: Boolean,
    val backendUnresponsive: Boolean,
    val modalDialogIsOpened: Boolean,
    val idePath: String,
    val joinLink: String?,
    val httpLink: String?,
    val gatewayLink: String?,
)
