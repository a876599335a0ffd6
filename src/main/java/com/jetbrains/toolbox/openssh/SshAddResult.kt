/*
 * Outcome of an ssh-add run: success, failure, or user cancellation.
 */
package com.jetbrains.toolbox.openssh

sealed interface SshAddResult {
  data object Success : SshAddResult
  data class Failure(private val exitCode: Int, val errorMessage: String) : SshAddResult
  data object CancelledByUser : SshAddResult
}
