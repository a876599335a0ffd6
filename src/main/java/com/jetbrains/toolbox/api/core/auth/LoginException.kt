package com.jetbrains.toolbox.api.core.auth

/**
 * The account must sign in again.
 */
class LoginException(cause: Throwable) : Exception(cause.message, cause)
