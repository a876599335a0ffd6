package com.jetbrains.toolbox.tools

/**
 * The state of a project opened in a tool.
 */
enum class ProjectStatus {
  UNKNOWN,
  CLOSED,
  PREPARING,
  WORKING,
  READY,
  ERROR,
}
