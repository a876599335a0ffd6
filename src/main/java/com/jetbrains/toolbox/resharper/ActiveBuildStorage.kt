package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.resharper.model.ReSharperToolExtension

/**
 * Provides access to the active build number for ReSharper tool
 */
interface ActiveBuildStorage {

    /**
     * Retrieves the active build number for the specified ReSharper tool extension
     *
     * @param reSharperToolExtension The tool extension to look up
     * @return The active build number for the tool extension, or null if there is none
     */
    suspend fun getActiveBuild(reSharperToolExtension: ReSharperToolExtension): BuildNumber?

    suspend fun setActiveBuild(reSharperToolExtension: ReSharperToolExtension, build: BuildNumber)
}
