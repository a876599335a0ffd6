/*
 * Defines the contract for starting a given devcontainer from suspending code.
 */
package com.jetbrains.toolbox.devcontainers.launcher

import com.jetbrains.toolbox.devcontainers.Devcontainer

interface DevcontainerLauncher {

    /**
     * Launches the target [devcontainer].
     */
    suspend fun launch(devcontainer: Devcontainer)
}
