/*
 * Suspending lookups of IntelliJ-based tool builds (installed, available or latest available),
 * each narrowed by a set of ToolSearchRule filters.
 */
package com.jetbrains.toolbox.tools

interface IntellijToolBuildQuery {

    suspend fun findInstalledTools(filters: Set<ToolSearchRule>): List<UniversalIntellijToolBuildDescriptor>

    suspend fun findAvailableTools(filters: Set<ToolSearchRule>): List<UniversalIntellijToolBuildDescriptor>

    suspend fun findLatestAvailableTool(filters: Set<ToolSearchRule>): UniversalIntellijToolBuildDescriptor?
}
