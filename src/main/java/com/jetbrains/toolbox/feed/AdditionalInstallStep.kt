package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdditionalInstallStep(
        @Serializable(FeedInterningStringSerializer::class) val id: String,
        private val enabled: Boolean = true,
        /**
         * Metadata for the progress
         */
        private val progress: Progress = Progress(),
        val required: Boolean = true,
        /**
         * list of commands to execute
         */
        @SerialName("commands")
        private val rawCommands: List<Command> = emptyList(),
        /**
         * see [IntelliJOptions]
         */
        @SerialName("intellij")
        val intellijOptions: IntelliJOptions? = null,
        /**
         * Environment variables to set.
         * They are added to every command of this step, taking precedence over the command's own ones
         */
        val additionalEnvironmentVariables: Map<@Serializable(FeedInterningStringSerializer::class) String, @Serializable(FeedInterningStringSerializer::class) String> = emptyMap()
) {
    /**
     * Rebuilt on every access and has no backing field, so serialization only writes the raw
     * commands.
     */
    val commands: List<Command>
        get() = rawCommands.map {
            // Map plus keeps the right-hand value on duplicate keys, so the step's variables win:
            // a command with A=1 in a step with A=2 runs with A=2.
            it.copy(additionalEnvironmentVariables = it.additionalEnvironmentVariables + additionalEnvironmentVariables)
        }
}
