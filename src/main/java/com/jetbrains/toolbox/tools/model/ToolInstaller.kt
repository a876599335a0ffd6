package com.jetbrains.toolbox.tools.model

/**
 * Installs a tool.
 */
interface ToolInstaller {
    /**
     * Performs the installation and returns the information about it.
     *
     * @param tool source tool
     * @param state the installing state of the channel
     */
    suspend fun install(
        tool: InstalledTool,
        state: ChannelState.Installing
    ): InstalledTool

    /**
     * The priority of this installer; defaults to [Priority.DEFAULT].
     */
    fun getPriority() = Priority.DEFAULT

    /**
     * Separate from ToolConfigurator.Priority and has no HIGHEST; declared highest first, so
     * ordinal order puts HIGH first.
     */
    enum class Priority {
        HIGH,
        DEFAULT,
        LOW,
    }
}
