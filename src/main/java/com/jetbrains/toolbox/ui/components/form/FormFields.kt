package com.jetbrains.toolbox.ui.components.form

import org.jetbrains.crystal.animations.HighlightTarget

/**
 * Settings fields that other screens point at: the settings page opens scrolled to the field and
 * highlights it.
 */
enum class FormFields : HighlightTarget {
    Account,
    Proxy,
    Restart,
}
