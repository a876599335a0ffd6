/*
 * Maps the background effects setting to and from a Boolean, serialized under the names "true" and
 * "false" so stored values read as booleans.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class BackgroundEffects {
    @SerialName("true")
    AlwaysOn,

    @SerialName("false")
    TurnOff;

    fun toBoolean() = when (this) {
        AlwaysOn -> true
        TurnOff -> false
    }

    companion object {
        fun of(value: Boolean): BackgroundEffects = when {
            value -> AlwaysOn
            else -> TurnOff
        }
    }
}
