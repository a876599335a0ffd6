/*
 * Serializable holder for the list of action names an environment permits.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class EnvironmentAccess(val availableActions: List<String>)
