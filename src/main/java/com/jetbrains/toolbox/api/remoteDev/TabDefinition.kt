package com.jetbrains.toolbox.api.remoteDev

/**
 * A tab of the environment's page.
 */
data class TabDefinition(val kind: EnvironmentTabKind) {
    companion object {
        fun toolsTab() = TabDefinition(EnvironmentTabKind.TOOLS)

        fun projectsTab() = TabDefinition(EnvironmentTabKind.PROJECTS)
    }
}
