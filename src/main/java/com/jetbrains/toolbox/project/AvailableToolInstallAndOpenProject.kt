/*
 * Launch method that pairs its id with the tool to install.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.feed.ApplicationType

data class AvailableToolInstallAndOpenProject(override val id: LaunchMethodId, val toolId: ApplicationType) : LaunchMethod
