package com.jetbrains.toolbox.project

import kotlinx.datetime.Instant

/**
 * A project with a modification time that can be marked as deleted.
 */
sealed interface CheckedOutProject: Project {

  val lastModified: Instant

  val deleted: Boolean

  /**
   * Callers should keep the returned project, since the return type allows a new instance.
   */
  fun setDeleted(deleted: Boolean): CheckedOutProject
}
