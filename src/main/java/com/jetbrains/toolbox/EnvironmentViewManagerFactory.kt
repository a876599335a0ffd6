/*
 * Creates an EnvironmentViewManager for a dev environment id, or returns null.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.gateway.DevEnvironmentId

interface EnvironmentViewManagerFactory {
    fun create(devEnvironmentId: DevEnvironmentId): EnvironmentViewManager?
}
