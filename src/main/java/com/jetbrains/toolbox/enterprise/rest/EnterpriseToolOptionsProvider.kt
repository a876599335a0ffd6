/*
 * Suspending lookup of ToolOptions for the given app types and builds, which may return null.
 */
package com.jetbrains.toolbox.enterprise.rest

interface EnterpriseToolOptionsProvider {
    suspend fun getToolOptions(requestedTools: List<AppTypeAndBuild>): ToolOptions?
}
