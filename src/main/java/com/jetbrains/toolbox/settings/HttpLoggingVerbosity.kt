package com.jetbrains.toolbox.settings

import kotlinx.serialization.Serializable

/**
 * How much of each HTTP exchange goes to the log.
 */
@Serializable
enum class HttpLoggingVerbosity { None, Basic, Headers }
