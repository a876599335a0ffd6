/*
 * A sealed, serializable choice of internal-repository version; kotlinx.serialization encodes and
 * decodes each of the four variants by its @SerialName discriminator.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface InternalRepositoryVersion {

    @Serializable
    @SerialName("latest")
    data object LatestInternalRepositoryVersion : InternalRepositoryVersion

    /**
     * This is the only variant that carries data, the chosen VersionDefinition; the other three
     * are stateless singletons.
     */
    @Serializable
    @SerialName("specific")
    data class SpecificInternalRepositoryVersion(val version: VersionDefinition) : InternalRepositoryVersion

    @Serializable
    @SerialName("all")
    data object AllInternalRepositoryVersion : InternalRepositoryVersion

    @Serializable
    @SerialName("unknown")
    data object UnknownInternalRepositoryVersion : InternalRepositoryVersion

}
