/*
 * Turns one project-model state flow into another, and each updater also exposes an integer order.
 */
package com.jetbrains.toolbox.project

import kotlinx.coroutines.flow.StateFlow

interface ProjectModelUpdater {
    val order: Int

    fun collect(state: StateFlow<ProjectManager.Model>): StateFlow<ProjectManager.Model>
}
