/*
 * Observable application state, which updateState replaces with the transform's result on the
 * current state.
 */
package com.jetbrains.toolbox.settings

import kotlinx.coroutines.flow.StateFlow

interface ApplicationStateManager {
  val state: StateFlow<ApplicationState>

  fun updateState(transform: (ApplicationState) -> ApplicationState)
}
