/*
 * Serializable pair of flags: hot pool enabled and instance hibernation.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class HotPool(val enabled: Boolean, val hibernateInstances: Boolean)
