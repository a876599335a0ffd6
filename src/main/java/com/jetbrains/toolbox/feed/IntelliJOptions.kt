package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * IntelliJ-specific options of an install step or command: the environment variable through which
 * the step's process finds its .vmoptions file, and lines to add to that file.
 */
@Serializable
data class IntelliJOptions(
    @SerialName("vmoptions_environment_variable")
    @Serializable(FeedInterningStringSerializer::class)
    val vmoptionsEnvironmentVariable: String? = null,
    @SerialName("additional_vmoptions")
    private val additionalVmoptions: String? = null,
) {
    /**
     * The lines to add, with each template key (such as `$NEW_CONFIG_DIR`) replaced by its value;
     * null when the feed gives none.
     */
    fun additionalVmoptionsContent(mappings: Map<String, String>): String? =
        additionalVmoptions?.let { content -> mappings.entries.fold(content) { text, (key, value) -> text.replace(key, value) } }
}
