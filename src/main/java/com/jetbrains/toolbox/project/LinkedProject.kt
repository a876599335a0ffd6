package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.serialization.Serializable

/**
 * Links a folder-based [FileSystemProject] with a [VcsRepository].
 *
 * A folder project can be either the VCS root itself ([IsVcsRoot]) or a
 * subdirectory inside a cloned VCS repo ([HasVcsRoot]).
 */
@Serializable
public sealed interface LinkedProject {
    /**
     * Meaning depends on the variant: for HasVcsRoot this identifies the enclosing VCS project,
     * not the folder project itself.
     */
    public val projectId: ProjectId

    /** This folder project IS the VCS root. */
    @Serializable
    public data class IsVcsRoot(override val projectId: ProjectId) : LinkedProject

    /** This folder project is a subdirectory within the VCS project (whose id is [projectId]). */
    @Serializable
    public data class HasVcsRoot(override val projectId: ProjectId) : LinkedProject
}
