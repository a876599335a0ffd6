/*
 * Serializable wrapper holding one dev configuration Template.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class ConfigurationSource(val devConfiguration: Template)
