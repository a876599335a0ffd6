package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

/**
 * Support settings for file associations in IDE launches
 */
@Serializable
data class FileAssociationsSupport(
    /**
     * Extensions of files that should be associated with the IDE
     */
    val extensionsWithoutDot: Set<@Serializable(FeedInterningStringSerializer::class) String>,

    /**
     * Command line arguments to launch the IDE with files
     */
    val nonStandardArgsForFileOpening: List<@Serializable(FeedInterningStringSerializer::class) String>? = null
)
