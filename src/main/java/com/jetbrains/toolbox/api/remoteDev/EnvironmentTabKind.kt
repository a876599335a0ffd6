/*
 * Lists the kinds of tab an environment page can have.
 */
package com.jetbrains.toolbox.api.remoteDev

enum class EnvironmentTabKind {
    TOOLS,
    PROJECTS
}
