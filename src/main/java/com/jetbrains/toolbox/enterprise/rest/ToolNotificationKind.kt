/*
 * Serializable categories of a tool notice, with UNKNOWN as the default.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
enum class ToolNotificationKind {
  UNKNOWN, STOP_WORKING
}
