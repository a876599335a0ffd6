/*
 * Items of a progress flow: InProgress carries a title, an optional progress and a cancel flag,
 * while the Finished singleton marks completion.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.Progress

sealed interface ProgressNotification {
    data class InProgress(val title: LocalizableString, val progress: Progress?, val isCancelable: Boolean) :
        ProgressNotification

    data object Finished : ProgressNotification
}
