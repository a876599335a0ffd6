package com.jetbrains.toolbox.tools

/**
 * The state of a project opened in a tool; [active] while a tool has it open.
 */
enum class ProjectStatus(val active: Boolean) {
  UNKNOWN(false),
  CLOSED(false),
  PREPARING(true),
  WORKING(true),
  READY(true),
  ERROR(true),
}
