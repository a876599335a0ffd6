/*
 * Turns the watcher's container list into project entries, but only when the devcontainers
 * integration setting is on and gateway integration is available. Both checks run once, at
 * construction. Otherwise state stays Initial. Projects are cached by container id, so a container
 * that stays listed keeps the same project object and flows across emissions.
 */
package com.jetbrains.toolbox.devcontainers.project

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.devcontainers.agent.DevcontainerToolboxAgents
import com.jetbrains.toolbox.devcontainers.gateway.GatewayServices
import com.jetbrains.toolbox.devcontainers.launcher.DevcontainerLauncher
import com.jetbrains.toolbox.devcontainers.watcher.DevcontainersWatcher
import com.jetbrains.toolbox.project.devcontainers.DevcontainerProject
import com.jetbrains.toolbox.project.devcontainers.DevcontainersManager
import com.jetbrains.toolbox.settings.SettingsManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DevcontainersManagerImpl(
    devcontainersWatcher: DevcontainersWatcher,
    private val devcontainerLauncher: DevcontainerLauncher,
    private val devcontainerToolboxAgents: DevcontainerToolboxAgents,
    settingsManager: SettingsManager,
    gatewayServices: GatewayServices,
) : DevcontainersManager {

    /**
     * Keyed by container id; getOrPut builds a project only on the first emission that lists that
     * id.
     */
    private val devcontainerProjects = ConcurrentHashMap<String, DevcontainerProject>()

    /**
     * The setting is read through .value once, so turning the integration on or off later does not
     * switch this flow between the two branches.
     */
    override val state: StateFlow<DevcontainersManager.State> =
        if (settingsManager.settings.value.internal.enableDevcontainersIntegration && gatewayServices.isGatewayIntegrationAvailable()) {
            devcontainersWatcher.state.mapState { devcontainers ->
                DevcontainersManager.State.Collected(
                    devcontainers.map { devcontainer ->
                        devcontainerProjects.getOrPut(devcontainer.id) {
                            // Each project's derived flows are created here, so caching it avoids
                            // building new mapped flows on every watcher emission.
                            createDevcontainerProject(devcontainer, devcontainerLauncher, devcontainerToolboxAgents)
                        }
                    }
                )
            }
        } else {
            // A fixed Initial state; nothing here ever updates it.
            MutableStateFlow(DevcontainersManager.State.Initial)
        }
}
