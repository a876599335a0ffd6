/*
 * Serializable key and value pair for a new personal parameter.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class NewPersonalParameterData(
    val key: String,
    val value: String,
)
