/*
 * Serializable pair of vendor id and name.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

/**
 * Both fields are required when decoding.
 */
@Serializable
data class Vendor(
    val id: String,
    val name: String
)
