/*
 * Carries two required URLs and an optional OAuth2 client id, which kotlinx.serialization decodes
 * from snake_case keys; a missing id becomes null.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InternalJetBrainsAccountSettings(
  @SerialName("base_url") val baseUrl: String,
  @SerialName("config_url") val configUrl: String,
  @SerialName("oauth2_client_id") val oauth2ClientId: String? = null,
)
