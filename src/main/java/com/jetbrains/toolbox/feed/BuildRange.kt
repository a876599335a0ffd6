package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.BuildNumber
import kotlinx.serialization.Serializable

/**
 * A serializable build range with optional upper bound.
 */
@Serializable
data class BuildRange(
    /**
     * The lower bound of this [BuildRange].
     */
    val from: BuildNumber,
    /**
     * The upper bound of this [BuildRange], or null if the range has no upper bound.
     */
    val to: BuildNumber?
)
