package com.jetbrains.toolbox.accounts

/**
 * Signals that the user has to log in again.
 */
class LoginRequiredException(
  message: String,
  cause: Throwable? = null,
) : IllegalStateException("Login required: $message", cause)
