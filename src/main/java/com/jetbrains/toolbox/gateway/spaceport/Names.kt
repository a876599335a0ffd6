/*
 * Serializable full and short names of backend and client, plus a separate-client-product flag.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class Names(
    val backendFullName: String,
    val backendShortName: String,
    val clientFullName: String,
    val clientShortName: String,
    val usesSeparateClientProduct: Boolean,
)
