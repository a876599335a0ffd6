package com.jetbrains.toolbox.api.remoteDev.connection

/**
 * Gets the client ready for an environment's IDE and opens it.
 */
interface ClientHelper {
    /**
     * Installs the client that matches [hostIdeVersion], given as "<product code>-<build number>".
     */
    suspend fun prepareClient(environmentId: String, hostIdeVersion: String)

    fun connectToIde(environmentId: String, ideVersionHint: String?, projectPathHint: String?)
}
