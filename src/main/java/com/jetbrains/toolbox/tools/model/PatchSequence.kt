/*
 * Serializable pairing of a base tool instance with a patch list that must not be empty.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
data class PatchSequence(

    val baseItem: ToolInstance,
    val patches: List<ToolPatch>
) {

    init {
        // An empty list fails construction with IllegalArgumentException.
        require(patches.isNotEmpty()) { "Patches shouldn't not be empty" }
    }

    object Factory {
    }
}
