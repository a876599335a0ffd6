package com.jetbrains.toolbox.api.ui.components

/**
 * Styles for [LabelField].
 */
enum class LabelStyleType {
    /**
     * Default style used by the LabelField(text) factory.
     */
    Normal,
    Secondary
}
