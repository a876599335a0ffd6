package com.jetbrains.toolbox.project

/**
 * Thrown when a project cannot be launched because its tool is not installed.
 *
 * @property toolName is the name of the missing tool.
 */
class ToolNotInstalledException(
    val toolName: String,
) : IllegalStateException("Tool $toolName is not installed, can't launch project")
