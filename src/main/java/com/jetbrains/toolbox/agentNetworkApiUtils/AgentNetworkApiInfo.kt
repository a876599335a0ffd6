/*
 * Supplies fixed current and minimal network API versions; the two are equal, so comparing them
 * returns 0.
 */
package com.jetbrains.toolbox.agentNetworkApiUtils

import com.jetbrains.toolbox.agentNetworkApiUtils.AgentNetworkApiInfoProvider.VersionNumber

object AgentNetworkApiInfo : AgentNetworkApiInfoProvider {
    override val version: VersionNumber = VersionNumber(0, "20231108", "")
    override val minimalVersion: VersionNumber = VersionNumber(0, "20231108", "")
}
