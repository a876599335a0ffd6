/*
 * Contract for checking an SSH executable and reporting its client type and version.
 */
package com.jetbrains.toolbox.openssh

interface SshExecutableValidator {
  fun validate(executable: String): Result

  sealed interface Result {
    data class Success(val clientType: SshExecutableType, val version: String) : Result

    data object Failure : Result
  }
}
