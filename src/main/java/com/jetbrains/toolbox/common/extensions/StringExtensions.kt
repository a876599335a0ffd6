package com.jetbrains.toolbox.common.extensions

import java.net.URI

import org.tinylog.kotlin.Logger

/**
 * Malformed input logs a warning and returns null instead of throwing.
 */
fun String.toUriOrNull(): URI? =
    runCatching { URI(this) }.onFailure { Logger.warn("Could not create URI from: $this") }.getOrNull()

/**
 * If a string is not empty returns this string, otherwise returns null
 */
val String.nullIfEmpty: String?
    get() = this.ifEmpty { null }

/**
 * If a string is not blank returns this string, otherwise returns null
 */
val String.nullIfBlank: String?
    get() = this.ifBlank { null }
