package com.jetbrains.toolbox.gateway

/**
 * Manages the visibility of development environments.
 */
interface EnvironmentVisibilityManager {
    /**
     * Notifies the manager of an environment's visibility status.
     *
     * @param devEnvironmentId The ID of the development environment.
     * @return An [AutoCloseable] that, when closed, signals that the environment is no longer visible.
     */
    fun notifyVisibleStatus(devEnvironmentId: DevEnvironmentId): AutoCloseable

    /**
     * Notifies the manager which environment is currently opened.
     *
     * @param id The ID of the development environment that was opened, or null if none is.
     */
    fun notifyEnvironmentOpened(id: DevEnvironmentId?)

    /**
     * Notifies the manager that a connection to a backend environment has been established.
     *
     * @param id The ID of the development environment.
     * @return An [AutoCloseable] that, when closed, signals that the backend connection has been terminated.
     */
    fun notifyBackendConnection(id: DevEnvironmentId): AutoCloseable
}
