package com.jetbrains.toolbox.openssh

/**
 * Failure of the ssh client itself (not of the remote command).
 */
sealed class SshException(message: String?, cause: Throwable?) : Exception(message, cause)
