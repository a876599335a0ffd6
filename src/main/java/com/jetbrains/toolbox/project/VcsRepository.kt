package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId
import java.net.URI
import kotlinx.serialization.Serializable

/**
 * A representation of a Version Control System repository
 */
@Serializable
public sealed interface VcsRepository : Project {
  public val cloneUrl: URI
  /**
   * Repositories with the same clone URL string share one project id.
   */
  override val id: ProjectId
    get() = ProjectId(cloneUrl.toString())

  public companion object
}
