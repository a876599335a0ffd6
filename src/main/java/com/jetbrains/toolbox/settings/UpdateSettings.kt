/*
 * Serializable update preferences: a tool update filter, plus automatic installation, which
 * defaults to true and is stored as install_automatically.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.tools.model.UpdateFilter
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateSettings(
    val filter: UpdateFilter = UpdateFilter(),
    @SerialName("install_automatically") val installAutomatically: Boolean = true,
)
