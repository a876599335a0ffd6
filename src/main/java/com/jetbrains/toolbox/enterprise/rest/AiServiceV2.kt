/*
 * Serializable ServiceV2 subtype with serial name "ai", holding a URL and an aiEnabled string.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("ai")
@Serializable
data class AiServiceV2(val url: String, val aiEnabled: String) : ServiceV2()
