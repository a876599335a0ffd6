package com.jetbrains.toolbox.enterprise.settings

import kotlinx.serialization.Serializable

/**
 *
 * Represents an enterprise managed setting
 * @property value The value of the setting
 * @property forced Whether the setting is forced
 * @property description The description of the setting
 *
 */
@Serializable
data class EnterpriseSetting(val value: String, val forced: Boolean, private val description: String?)
