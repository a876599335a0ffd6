/*
 * Serializable shape of the username and name read from a profile.
 */
package com.jetbrains.toolbox.gateway.spaceport.auth

import kotlinx.serialization.Serializable

@Serializable
data class SpaceportProfileDetails(
    val username: String,
    val name: ProfileName
)
