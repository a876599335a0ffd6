package com.jetbrains.toolbox.tools

/**
 * Update option for tool installations.
 */
data class UpdateOption(
    /**
     * Sorting order for UI representation.
     */
    val order: Int,

    /**
     * Short description. Will be used for label.
     */
    val text: String,

    /**
     * Full description of the update option. Will be used as tooltip.
     */
    val description: String,

    /**
     * Mark option as warning in UI.
     */
    val warning: Boolean,

    /**
     * Avoid better qualities such as performance to install the specific update.
     */
    val avoidBetterQualities: Boolean,
)
