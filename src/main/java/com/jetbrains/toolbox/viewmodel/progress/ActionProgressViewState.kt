/*
 * Snapshot of one action's progress for display; the private fields still take part in equality
 * and copy, like the public ones.
 */
package com.jetbrains.toolbox.viewmodel.progress

import com.jetbrains.toolbox.common.Progress

data class ActionProgressViewState(
  private val title: String,
  private val type: Progress.ProgressType,
  private val totalSteps: Long,
  val isCancelable: Boolean,
  val isCanceled: Boolean,
  private val error: String?,
  private val isFinished: Boolean
)
