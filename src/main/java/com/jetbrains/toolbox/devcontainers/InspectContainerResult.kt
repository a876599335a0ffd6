/*
 * Models a container inspection result as a closed set: a data-less Initial, a Success with the
 * inspect record, or a Failed state.
 */
package com.jetbrains.toolbox.devcontainers

import com.jetbrains.toolbox.docker.ContainerInspectRecord

public sealed interface InspectContainerResult {

    public data class Success(
        val content: ContainerInspectRecord,
    ) : InspectContainerResult

    public data object Initial : InspectContainerResult

    /**
     * The reason is private, so code outside Failed cannot read it, but the data class still
     * includes it in toString and equality.
     */
    public data class Failed(
        private val reason: String,
    ) : InspectContainerResult
}
