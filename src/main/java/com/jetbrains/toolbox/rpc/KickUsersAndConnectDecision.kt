/*
 * Exposes ClientDecisions.shouldKickUsersAndConnect as a suspend (String) -> Boolean function,
 * passing the input through unchanged.
 */
package com.jetbrains.toolbox.rpc

private class KickUsersAndConnectDecision(
    private val decisions: ClientDecisions
) :
    suspend (String) -> Boolean {
    override suspend fun invoke(input: String) = decisions.shouldKickUsersAndConnect(input)
}
