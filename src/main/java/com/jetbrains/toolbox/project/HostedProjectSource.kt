package com.jetbrains.toolbox.project

import kotlinx.serialization.Serializable

/**
 * Project source with an associated project hosting service.
 */
@Serializable
sealed interface HostedProjectSource : ProjectSource {
    /**
     * An empty companion lets extension functions be called on the type name.
     */
    companion object
}
