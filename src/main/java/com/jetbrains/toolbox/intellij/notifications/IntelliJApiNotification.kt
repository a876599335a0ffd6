/*
 * Serializable message carrying a build number, a version string and an optional notification
 * payload.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.BuildNumber
import kotlinx.serialization.Serializable

@Serializable
data class IntelliJApiNotification(
    val build: BuildNumber,
    val version: String,
    val payload: NotificationPayload? = null,
)
