package com.jetbrains.toolbox.tools

/**
 * Whether a tool's process runs.
 */
enum class ToolStatus {
  UNKNOWN,
  RUNNING,
  STOPPED,
  ERROR,
}
