/*
 * An action description carrying a mutable on/off state flow.
 */
package com.jetbrains.toolbox.gateway.ui

import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import kotlinx.coroutines.flow.MutableStateFlow

interface ToggleAction : ActionDescription {
    val state: MutableStateFlow<Boolean>
}
