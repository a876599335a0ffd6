package com.jetbrains.toolbox.settings

import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What the user chose for one project: its launch method, whether it is a favourite, and where it
 * is hidden (with the time it was hidden there).
 */
@Serializable
data class ProjectSettings(
    @SerialName("launch_method") val launchMethodId: String? = null,
    val favorite: Boolean = false,
    val hidden: Map<HiddenFrom, Instant> = emptyMap(),
) {
    @Serializable
    enum class HiddenFrom { Projects, Recents }
}
