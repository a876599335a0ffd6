package com.jetbrains.toolbox.project

/**
 * Actual launch method data with a priority.
 *
 * @param method Something that can be launched when a project is selected.
 * @param priority The higher the more important it is to add this method to a project.
 */
data class LaunchMethodWithPriority(
  val method: LaunchMethod,
  val priority: LaunchMethodPriority,
)
