/*
 * Adapts a Progress for the progress view model. The numeric value passes through untouched, while
 * each progress state is paired with an I18n to produce a display-ready view state. Cancellation
 * goes straight back to the wrapped Progress.
 */
package com.jetbrains.toolbox.viewmodel.progress.impl

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.common.ProgressState
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewState
import kotlinx.coroutines.flow.StateFlow

class ActionProgressViewModelImpl (private val actionProgress: Progress, i18nState: StateFlow<I18n>) : ActionProgressViewModel {

  /**
   * The same flow object as the progress exposes, with no mapping, so no localization applies to
   * it.
   */
  override val value: StateFlow<Float> = actionProgress.value

  /**
   * The title is always localized; the error is localized only when present and stays null
   * otherwise; the other fields are copied unchanged.
   */
  override val state: StateFlow<ActionProgressViewState> =
    actionProgress.state.combineStates(i18nState) { progress: ProgressState, i18n ->
      progress.run {
        ActionProgressViewState(
          title = title.localize(i18n),
          type = type,
          totalSteps = totalSteps,
          isCancelable = isCancelable,
          isCanceled = isCanceled,
          error = error?.localize(i18n),
          isFinished = isFinished
        )
      }
    }

  /**
   * The title is passed on without localization.
   */
  override fun cancel(title: LocalizableString) {
    actionProgress.cancel(title)
  }
}
