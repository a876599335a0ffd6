/*
 * Bundles listen settings with an optional, nullable auth token for kotlinx serialization.
 */
package com.jetbrains.toolbox.agent

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionDetails(val listenOn: ListenOn, val authToken: String?)
