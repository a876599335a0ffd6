/*
 * Converts HTTP logging verbosity between the settings enum and its network DTO in both
 * directions. Each value maps to the same-named value, so a round trip returns the input.
 */
package com.jetbrains.toolbox.agent.network.mappers

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.HttpLoggingVerbosityDto
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity

/**
 * This when has no else branch, so adding a value to either enum stops compilation until both
 * mappers cover it.
 */
internal fun HttpLoggingVerbosity.toDto() = when(this) {
    HttpLoggingVerbosity.None -> HttpLoggingVerbosityDto.None
    HttpLoggingVerbosity.Basic -> HttpLoggingVerbosityDto.Basic
    HttpLoggingVerbosity.Headers -> HttpLoggingVerbosityDto.Headers
}

internal fun HttpLoggingVerbosityDto.toVerbosity()  = when(this) {
    HttpLoggingVerbosityDto.None -> HttpLoggingVerbosity.None
    HttpLoggingVerbosityDto.Basic -> HttpLoggingVerbosity.Basic
    HttpLoggingVerbosityDto.Headers -> HttpLoggingVerbosity.Headers
}
