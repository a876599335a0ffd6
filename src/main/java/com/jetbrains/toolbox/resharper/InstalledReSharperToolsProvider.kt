package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.resharper.model.ReSharperTool

/**
 * Interface for providing information about installed ReSharper tools.
 * This interface abstracts the mechanism for discovering which tools are installed on the system.
 */
internal interface InstalledReSharperToolsProvider {

    /**
     * Retrieves a set of all installed ReSharper tools.
     *
     * @return A set of [ReSharperTool] instances representing all currently installed tools
     *         that match the appropriate criteria for this provider
     */
    fun getInstalledTools(): Set<ReSharperTool>
}
