/*
 * Deserialized settings payload with ToolV2 entries and optional lists.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON key autoinstalledTools fills autoInstalledTools; absent optional lists decode empty, tools
 * is required.
 */
@Serializable
internal data class EnterpriseV2SettingsResponse(
    val tools: List<ToolV2>,
    @SerialName("autoinstalledTools") val autoInstalledTools: List<AutoInstalledToolV2> = emptyList(),
    val services: List<ServiceV2> = emptyList()
)
