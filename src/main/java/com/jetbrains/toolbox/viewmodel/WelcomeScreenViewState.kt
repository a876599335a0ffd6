/*
 * Immutable snapshot that the welcome screen renders: tool name, version and icon, an optional
 * update or full downgrade, the update flags, and the tool's matching projects.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.platform.image.ImageId
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.tools.model.ToolUpdate

data class WelcomeScreenViewState(
    val toolName: String,
    val toolVersion: String,
    val icon: ImageId?,
    val toolUpdate: ToolUpdate?,
    val toolDowngrade: ToolUpdate.Full?,
    val canBeUpdated: Boolean,
    private val canUpdateBeSkipped: Boolean,
    val projects: List<FileSystemProject>
)
