package com.jetbrains.toolbox.api.remoteDev

/**
 * Thrown by a [BeforeConnectionHook] to stop a connection without an error.
 */
class ConnectionCancelledException(message: String) : Exception(message)
