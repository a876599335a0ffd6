/*
 * Carries an environment id plus optional IDE version and project path hints.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.gateway.DevEnvironmentId

data class IdeConnectionRequest(
    val environmentId: DevEnvironmentId,
    val ideVersionHint: String?,
    val projectPathHint: String?,
)
