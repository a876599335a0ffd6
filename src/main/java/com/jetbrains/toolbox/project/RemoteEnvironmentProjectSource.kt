/*
 * Two singleton project sources for remote environments, which kotlinx.serialization tells apart
 * by their SerialName discriminators when encoding polymorphically.
 */
package com.jetbrains.toolbox.project

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface RemoteEnvironmentProjectSource: ProjectSource {
    @Serializable
    @SerialName("remote-env-detected")
    data object Detected: RemoteEnvironmentProjectSource

    @Serializable
    @SerialName("remote-env-external")
    data object External: RemoteEnvironmentProjectSource
}
