/*
 * Launch method that pairs its id with an available remote tool's application type and name.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.feed.ApplicationType

data class RemoteAvailableToolLaunchMethod(
    override val id: LaunchMethodId,
    val toolId: ApplicationType,
    val name: String,
) : LaunchMethod
