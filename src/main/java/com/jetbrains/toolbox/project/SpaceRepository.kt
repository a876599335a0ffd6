/*
 * Models a Space-hosted VCS repository as a serializable record, with its clone URI serialized
 * through PartialUriSerializer.
 */
package com.jetbrains.toolbox.project

import java.net.URI
import kotlinx.serialization.Serializable

@Serializable
data class SpaceRepository(
    override val name: String,
    override val iconSet: IconSet,
    @Serializable(with = PartialUriSerializer::class)
    override val cloneUrl: URI,
    val spaceProjectName: String,
    val instance: String
) : VcsRepository
