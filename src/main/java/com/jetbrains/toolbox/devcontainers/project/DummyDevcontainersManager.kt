/*
 * A devcontainers manager whose state is Initial and never changes.
 */
package com.jetbrains.toolbox.devcontainers.project

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.project.devcontainers.DevcontainersManager
import kotlinx.coroutines.flow.StateFlow

class DummyDevcontainersManager : DevcontainersManager {

    override val state: StateFlow<DevcontainersManager.State> =
        SingleStateFlow(DevcontainersManager.State.Initial)
}
