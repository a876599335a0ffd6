/*
 * Holds four directory settings for a feed, each read from or written to the idea.*.path key named
 * on its property.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Any key missing from the input decodes to the default given here instead of failing.
 */
@Serializable
data class DefaultConfigDirectories(
    @SerialName("idea.system.path")  val system: PathWithVariables = PathWithVariables(""),
    @SerialName("idea.config.path")  val config: PathWithVariables = PathWithVariables(""),
    @SerialName("idea.log.path")  val logs: PathWithVariables = PathWithVariables(""),
    @SerialName("idea.plugins.path")  val plugins: PathWithVariables = PathWithVariables(""),
)
