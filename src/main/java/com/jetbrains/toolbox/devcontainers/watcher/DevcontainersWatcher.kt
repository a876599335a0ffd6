/*
 * Contract for anything that publishes the current list of devcontainers as a state flow.
 */
package com.jetbrains.toolbox.devcontainers.watcher

import com.jetbrains.toolbox.devcontainers.Devcontainer
import kotlinx.coroutines.flow.StateFlow

interface DevcontainersWatcher {

    val state: StateFlow<List<Devcontainer>>
}
