package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

/**
 * The CPU architectures a distribution runs on; empty means any.
 */
@Serializable
data class ArchFilter(val archs: Set<@Serializable(with = FeedInterningStringSerializer::class) String> = emptySet())
