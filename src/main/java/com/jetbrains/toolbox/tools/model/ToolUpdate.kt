/*
 * Describes a tool update as either a full build or a build reached by applying a patch sequence;
 * both variants are serializable.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

sealed interface ToolUpdate {
    val build: ToolBuild
    /**
     * Both variants default this to null when it is not passed.
     */
    val previousFailedUpdate: FailedUpdate?

    @Serializable
    data class Full(
        override val build: ToolBuild,
        override val previousFailedUpdate: FailedUpdate? = null
    ) : ToolUpdate

    @Serializable
    data class Patches(
        override val build: ToolBuild,
        val patches: PatchSequence,
        override val previousFailedUpdate: FailedUpdate? = null
    ) : ToolUpdate

    object Factory
}
