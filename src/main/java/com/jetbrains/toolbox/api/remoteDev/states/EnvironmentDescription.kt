package com.jetbrains.toolbox.api.remoteDev.states

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The line shown under an environment.
 */
sealed class EnvironmentDescription {
    abstract val description: LocalizableString?

    data class General(override val description: LocalizableString?) : EnvironmentDescription()

    /**
     * A step under way; [progressState] holds the fraction done, from 0 to 1.
     */
    class Progress(override val description: LocalizableString?, val isIndeterminate: Boolean) : EnvironmentDescription() {
        val progressState: MutableStateFlow<Float> = MutableStateFlow(0f)
    }

    data class Error(val error: Throwable) : EnvironmentDescription() {
        override val description: LocalizableString? get() = null
    }
}
