/*
 * Data record for one IDE type: ids, product code, names, description and default warmup profile.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

/**
 * No property has a default, so kotlinx.serialization requires every field when decoding.
 */
@Serializable
data class IdeType(
    val id: String,
    val toolboxId: String,
    val productCode: String,
    val names: Names,
    val description: String,
    val defaultWarmupProfile: String,
)
