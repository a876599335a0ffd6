/*
 * Exposes a progress value, a view state and a cancel request with a localizable title to the UI.
 */
package com.jetbrains.toolbox.viewmodel.progress

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.StateFlow

interface ActionProgressViewModel {
  val value: StateFlow<Float>
  val state: StateFlow<ActionProgressViewState>

  fun cancel(title: LocalizableString)
}
