package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.Serializable

/**
 * What a running IDE is told when an organisation changed its settings and a restart applies
 * them: a message to show and the changes.
 */
@Serializable
data class EnterpriseRestartNotificationPayload(
    val title: String,
    val message: String,
    val vmOptions: List<String> = emptyList(),
    val disabledPlugins: List<String> = emptyList(),
    val enabledPlugins: List<String> = emptyList(),
    val requiredPlugins: List<String> = emptyList(),
)
