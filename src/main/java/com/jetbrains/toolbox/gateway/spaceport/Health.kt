/*
 * Serializable record that carries a single string identifier named id.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class Health(val id: String)
