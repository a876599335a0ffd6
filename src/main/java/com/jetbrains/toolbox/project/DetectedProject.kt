package com.jetbrains.toolbox.project

/**
 * A project together with the sources it was discovered from.
 */
data class DetectedProject(val project: Project, val source: Collection<ProjectSource>)
