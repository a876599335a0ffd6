/*
 * Serializable extra data carried by an IDE notification; each field has a default, so the update
 * notification sets only update.
 */
package com.jetbrains.toolbox.intellij.notifications

import kotlinx.serialization.Serializable

@Serializable
data class NotificationPayload(
  private val installedPlugins: Set<PluginInfo> = emptySet(),
  private val disabledPlugins: Set<PluginInfo> = emptySet(),
  private val vmOptionsChanged: Boolean = false,
  private val update: Update? = null,
)
