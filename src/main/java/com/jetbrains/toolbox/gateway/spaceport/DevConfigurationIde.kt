/*
 * Serializable IDE choice whose nullable version is encoded with PreferredIdeVersionSerializer;
 * vmOptions falls back to an empty list when absent.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class DevConfigurationIde(
    val ideType: IdeType,
    @Serializable(with = PreferredIdeVersionSerializer::class)
    val version: PreferredIdeVersion?,
    val vmOptions: List<String> = emptyList(),
)
