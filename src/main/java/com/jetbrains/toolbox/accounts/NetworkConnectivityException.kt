/*
 * Exception for network connectivity failures, carrying a message and an optional cause.
 */
package com.jetbrains.toolbox.accounts

class NetworkConnectivityException(message: String, cause: Throwable? = null) : Exception(message, cause)
