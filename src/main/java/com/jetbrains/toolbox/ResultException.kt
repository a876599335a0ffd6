/*
 * Defines a checked-style exception carrying a message and an optional underlying cause.
 */
package com.jetbrains.toolbox

class ResultException(message: String, cause: Throwable? = null) : Exception(message, cause)
