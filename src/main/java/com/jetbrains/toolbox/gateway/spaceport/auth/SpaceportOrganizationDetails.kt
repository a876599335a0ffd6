package com.jetbrains.toolbox.gateway.spaceport.auth

import kotlinx.serialization.Serializable

/**
 * Spaceport organization details.
 */
@Serializable
data class SpaceportOrganizationDetails(
    val name: String,
    val logoId: String?,
)
