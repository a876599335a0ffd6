package com.jetbrains.toolbox.accounts

/**
 * Accounts on team-collaboration instances, several at once.
 */
interface SpaceAccountProvider : AccountProvider<SpaceAccount> {
    /** Starts a login to the instance at [instanceUrl] and returns the URL to open in the browser. */
    fun initiateLogin(instanceUrl: String): String
}
