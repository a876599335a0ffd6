/*
 * Wraps another provider, passes each lookup through to it, and records every non-null build with
 * the source under the requested counterpart.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.tools.model.ToolBuild

class ClientBuildInfoProviderWithSourceUpdate(
    private val clientBuildInfoProvider: ClientBuildInfoProvider,
    private val availableJBClientSource: AvailableJBClientSource
) : ClientBuildInfoProvider {
    override suspend fun getBuild(version: ToolCounterpart): ToolBuild? {
        // A null build is returned as is and is never added to the source.
        return clientBuildInfoProvider.getBuild(version)?.also {
            availableJBClientSource.addBuild(version, it)
        }
    }
}
