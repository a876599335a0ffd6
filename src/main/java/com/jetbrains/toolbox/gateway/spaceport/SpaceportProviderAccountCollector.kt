/*
 * Reacts to `currentAccount` becoming null by disconnecting each loaded environment and putting
 * the list back to `Loading`. Non-null accounts are ignored here, because `accountChangeHandler`
 * loads data for them.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount

import kotlinx.coroutines.flow.FlowCollector

class SpaceportProviderAccountCollector(
    private val provider: SpaceportProvider,
) : FlowCollector<SpaceportAccount?> {
    override suspend fun emit(value: SpaceportAccount?) {
        if (value == null) {
            // When environments are still loading there is nothing to disconnect, so the empty
            // list is used.
            for (env in provider.environments.value.takeIfValue()?.value.orEmpty()) {
                env.disconnect()
            }
            provider.environments.value = LoadableState.Loading
        }
    }
}
