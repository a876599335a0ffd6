package com.jetbrains.toolbox.api.ui.actions

import com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * An entry of an action menu.
 */
interface ActionDescription {
    val label: LocalizableString
}
