/*
 * Holds a first and last name as a kotlinx-serializable value with data-class equality.
 */
package com.jetbrains.toolbox.gateway.spaceport.auth

import kotlinx.serialization.Serializable

@Serializable
data class ProfileName(val firstName: String, val lastName: String)
