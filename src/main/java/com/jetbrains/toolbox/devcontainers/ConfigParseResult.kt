/*
 * Sealed set of states for reading a devcontainer configuration: a parsed config, a not-yet-read
 * state, a failed inspection, or a parsing or validation error with a private message.
 */
package com.jetbrains.toolbox.devcontainers

sealed interface ConfigParseResult {

    data class Success(val content: DevcontainerConfig) : ConfigParseResult
    data object Initial : ConfigParseResult
    data object InspectionFailed : ConfigParseResult
    data class ParsingError(private val message: String) : ConfigParseResult
    data class InvalidConfiguration(private val message: String) : ConfigParseResult
}
