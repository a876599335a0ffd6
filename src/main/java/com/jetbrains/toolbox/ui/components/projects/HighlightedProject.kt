package com.jetbrains.toolbox.ui.components.projects

import com.jetbrains.toolbox.tools.model.ProjectId
import org.jetbrains.crystal.animations.HighlightTarget

/**
 * A project that another screen asks a project list to point out.
 */
data class HighlightedProject(val projectId: ProjectId) : HighlightTarget
