/*
 * Translates tinylog levels to the network logging-level DTO and back, one constant for one
 * constant, including OFF. Converting a value and then converting the result back returns the
 * original level.
 */
package com.jetbrains.toolbox.agent.network.mappers

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LoggingLevelDto
import org.tinylog.Level

/**
 * This when has no else branch, so a new constant on either side stops compilation until it gets a
 * branch here.
 */
internal fun Level.toDto() = when (this) {
    Level.TRACE -> LoggingLevelDto.Trace
    Level.DEBUG -> LoggingLevelDto.Debug
    Level.INFO -> LoggingLevelDto.Info
    Level.WARN -> LoggingLevelDto.Warn
    Level.ERROR -> LoggingLevelDto.Error
    Level.OFF -> LoggingLevelDto.Off
}

internal fun LoggingLevelDto.toLoggingLevel() = when (this) {
    LoggingLevelDto.Trace -> Level.TRACE
    LoggingLevelDto.Debug -> Level.DEBUG
    LoggingLevelDto.Info -> Level.INFO
    LoggingLevelDto.Warn -> Level.WARN
    LoggingLevelDto.Error -> Level.ERROR
    LoggingLevelDto.Off -> Level.OFF
}
