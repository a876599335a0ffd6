/*
 * Serializable holder for a single active value, which defaults to an empty string when the key is
 * absent.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.Serializable

@Serializable
data class JetBrainsAccountSettings(val active: String = "")
