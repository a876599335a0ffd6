package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.flow.StateFlow

/**
 * The account of the vendor's sign-in service; at most one is signed in at a time.
 */
interface JetBrainsAccountProvider : AccountProvider<JetBrainsAccount> {
    val activeAccount: StateFlow<JetBrainsAccount?>

    /**
     * Starts a login and returns the URL to open in the browser; [manual] makes the user paste the
     * code back instead of the URL scheme redirect.
     */
    fun initiateLogin(manual: Boolean = false): String

    /** Signs in with a token handed over by an IDE. */
    suspend fun tryHandleIDEToken(ideToken: String): Boolean

    /** Makes [account] the active one with the given authorization. */
    suspend fun handleCredentials(account: JetBrainsAccount, authorization: AuthToken)
}
