/*
 * Serializable lists of disabled and not-disabled plugin IDs; a payload that omits either list
 * decodes it as empty.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
data class DisabledPluginOptionsV1(
    val disabledPluginIds: List<String> = emptyList(),
    val notDisabledPluginIds: List<String> = emptyList(),
)
