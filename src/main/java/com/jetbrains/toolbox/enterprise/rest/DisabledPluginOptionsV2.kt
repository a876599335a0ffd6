/*
 * Holds the same two lists as DisabledPluginOptionsV1, but each entry is an EnterpriseSetting;
 * either list decodes as empty when absent.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import kotlinx.serialization.Serializable

@Serializable
data class DisabledPluginOptionsV2(
    val disabled: List<EnterpriseSetting> = emptyList(),
    val notDisabled: List<EnterpriseSetting> = emptyList()
)
