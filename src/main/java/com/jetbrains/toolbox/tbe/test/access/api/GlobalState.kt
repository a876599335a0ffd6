/*
 * Models a serializable closed set of states: two fixed singletons, plus Other, which carries a
 * free-text description.
 */
package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

@Serializable
sealed class GlobalState {

  @Serializable
   data object Normal : GlobalState()

  @Serializable
   data object CandidateEnterpriseConfig : GlobalState()

  @Serializable
  data class Other(val description: String) : GlobalState()
}
