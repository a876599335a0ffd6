package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.i18n.trl
import kotlinx.coroutines.flow.StateFlow

/**
 * Configures a tool; implemented by install, reconfigure and update configurators.
 */
sealed interface ToolConfigurator {
    /**
     * The display name of this configurator.
     */
    val displayName: StateFlow<LocalizableString>
        get() = SingleStateFlow(trl("Configuring…"))

    /**
     * The priority of this configurator; defaults to [Priority.DEFAULT].
     */
    val priority: Priority
        get() = Priority.DEFAULT

    /**
     * Constants run from highest to lowest, so natural enum order (by ordinal) puts HIGHEST first;
     * inserting a constant shifts later ordinals.
     */
    enum class Priority {
        HIGHEST,
        HIGH,
        DEFAULT,
        LOW,
    }
}
