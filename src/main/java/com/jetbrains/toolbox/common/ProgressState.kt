/*
 * Immutable snapshot of a progress unit's title, kind, step count and cancel, error and finish
 * flags, as published through Progress.state.
 */
package com.jetbrains.toolbox.common

import com.jetbrains.toolbox.api.localization.LocalizableString

data class ProgressState(
    val title: LocalizableString,
    val type: Progress.ProgressType = Progress.ProgressType.NORMAL,
    val totalSteps: Long,
    val isCancelable: Boolean = true,
    val isCanceled: Boolean = false,
    val error: LocalizableString? = null,
    val isFinished: Boolean = false,
)
