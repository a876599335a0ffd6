/*
 * Colour theme choice, serialized under lower-case names, with System stored as "auto".
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Theme {
    @SerialName("auto")
    System,

    @SerialName("light")
    Light,

    @SerialName("dark")
    Dark
}
