package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId
import okio.Path

/**
 * Thrown when the path of a project does not exist.
 *
 * @property projectId is a reference to the project.
 * @property path is the path which was expected to be present but wasn't found.
 */
class ProjectPathDoesNotExistException(
    val projectId: ProjectId,
    val path: Path,
) : IllegalStateException("Project $projectId at '$path' does not exist")
