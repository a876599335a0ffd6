package com.jetbrains.toolbox.enterprise

/**
 * Tells whether an organisation server answers, before the user joins it.
 */
interface EnterpriseServerReachabilityChecker {
    /** Throws when the server at [serverUrl] can't be reached. */
    suspend fun checkReachable(serverUrl: String)
}
