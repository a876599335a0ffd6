/*
 * Serializable settings: Java preferences key name, registry key name, file name and EAP flag.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
data class EuaConfig(
    val javaPrefsKeyName: String,
    val registryKeyName: String,
    val fileName: String,
    val isEap: Boolean,
)
