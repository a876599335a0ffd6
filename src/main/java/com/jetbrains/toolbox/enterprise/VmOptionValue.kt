/*
 * Wraps one string in a serializable data class, compared by that value.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.Serializable

@Serializable
internal data class VmOptionValue(val value: String)
