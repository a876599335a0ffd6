package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
data class ChangeOptions(
  val update: ToolUpdate?,
  val skippedUpdate: ToolUpdate?,
  val downgrade: ToolUpdate.Full?,
  val status: Status
) {
  /**
   * Returns a copy of these options with the update and the skipped update removed when they match the given [build].
   */
  fun excluding(build: ToolBuild): ChangeOptions {
    // The downgrade is never filtered, even when it matches the build.
    val filteredUpdate = update?.takeIf { it.build != build }
    val filteredSkippedUpdate = skippedUpdate?.takeIf { it.build != build }

    return copy(
      update = filteredUpdate,
      skippedUpdate = filteredSkippedUpdate
    )
  }

  /**
   * Postponed still counts as ready to apply; only Ok allows auto-apply, and
   * DirectoryIsNotWritable allows neither.
   */
  val isReadyToApply: Boolean
    get() = status == Status.Ok || status == Status.Postponed
  val isReadyToAutoApply: Boolean
    get() = status == Status.Ok

  enum class Status {
    Ok, Postponed, DirectoryIsNotWritable
  }

  object Factory

  companion object {
    val noChanges = ChangeOptions(null, null, null, Status.Ok)
  }
}
