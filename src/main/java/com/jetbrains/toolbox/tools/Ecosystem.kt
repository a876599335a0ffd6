package com.jetbrains.toolbox.tools

/**
 * The family of tools a plugin link targets: IntelliJ-based IDEs, or VS Code-like editors.
 */
enum class Ecosystem {
    JB_IDE,
    OTHER,
}
