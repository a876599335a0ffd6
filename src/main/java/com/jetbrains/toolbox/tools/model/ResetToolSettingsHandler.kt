package com.jetbrains.toolbox.tools.model

/**
 * Puts a part of a tool's settings back to its defaults when the user resets the tool's settings.
 */
interface ResetToolSettingsHandler {
    /**
     * Handlers run in this order, highest first.
     */
    val priority: Priority
        get() = Priority.DEFAULT

    /**
     * @return the tool instance with the settings reset
     */
    suspend fun resetSettings(toolInstance: ToolInstance): ToolInstance

    enum class Priority {
        HIGH,
        DEFAULT,
        LOW,
    }
}
