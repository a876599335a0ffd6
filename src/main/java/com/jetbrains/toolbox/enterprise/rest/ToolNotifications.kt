/*
 * Serializable notice set where absent fields mean no expiration notice and a user who is not
 * disabled.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
data class ToolNotifications(
  val ideExpiration: ToolNotification? = null,
  val userIsDisabledByLimits: Boolean = false
)
