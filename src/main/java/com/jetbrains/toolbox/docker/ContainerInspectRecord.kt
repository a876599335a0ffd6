/*
 * Describes what inspecting one container yields: its id and image, whether it is running, its
 * labels and environment, and its port bindings.
 */
package com.jetbrains.toolbox.docker

interface ContainerInspectRecord {
    val id: String

    val state: State

    val config: Config

    val image: String

    val networkSettings: NetworkSettings

    interface State {
        val isRunning: Boolean
    }

    interface Config {
        val labels: Map<String, String>
        val env: Map<String, String>
    }

    interface NetworkSettings {
        val ports: Map<out ExposedPort, List<Binding>>
    }
}
