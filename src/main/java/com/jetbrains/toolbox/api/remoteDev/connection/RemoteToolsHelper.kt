package com.jetbrains.toolbox.api.remoteDev.connection

/**
 * The tools of an environment, found through its agent by a tool hint.
 */
interface RemoteToolsHelper {
    suspend fun getAvailableRemoteTools(environmentId: String, hint: String): List<String>

    suspend fun getInstalledRemoteTools(environmentId: String, hint: String): List<String>

    suspend fun installRemoteTool(environmentId: String, hint: String): Boolean
}
