/*
 * Deserialized settings payload with ToolV1 entries; absent services decode as empty.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
internal data class EnterpriseV1SettingsResponse(
    val tools: List<ToolV1>,
    val services: List<ServiceV2> = emptyList()
)
