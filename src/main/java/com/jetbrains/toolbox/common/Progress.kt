package com.jetbrains.toolbox.common

import com.jetbrains.toolbox.api.localization.LocalizableString

import kotlinx.coroutines.flow.StateFlow

interface Progress {
    /**
     * Being StateFlows, state and value always give observers the latest snapshot.
     */
    val state: StateFlow<ProgressState>

    val value: StateFlow<Float>

    /**
     * The reason is localizable, so it can be shown to the user.
     */
    fun cancel(reason: LocalizableString)

    /**
     * Denotes the type/kind of progress.
     */
    enum class ProgressType {
        /**
         * Default type of progress unit.
         */
        NORMAL,

        /**
         * Progress without measurable completion.
         */
        INDETERMINATE,

        /**
         * Progress unit is not visible.
         */
        HIDDEN
    }
}
