package com.jetbrains.toolbox.api.core.auth

/**
 * The sign-in server could not be reached.
 */
class NetworkException(cause: Throwable) : Exception(cause.message, cause)
