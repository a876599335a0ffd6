/*
 * Outcomes of a connection attempt: Success carries the raw interfaces, and Redeploy, Fatal and
 * UserCancelled are grouped as Failure.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.gateway.RawInterfaces

sealed interface ConnectionResult {
  data class Success(val rawInterfaces: RawInterfaces) : ConnectionResult
  sealed interface Failure : ConnectionResult
  data object Redeploy : Failure
  data object Fatal : Failure
  data object UserCancelled : Failure
}
