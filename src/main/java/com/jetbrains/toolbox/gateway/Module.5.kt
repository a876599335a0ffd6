package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.gateway.impl.LocalToolStateAggregator
import com.jetbrains.toolbox.gateway.log.DummyRemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.project.DummyRemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.tools.LocalToolStateManager
import org.koin.dsl.module

// Koin registrations that bind the dummy gateway implementations; tool state is
// aggregated from the local tool state manager.
val dummyGatewayModule = module {
    // Each single is bound to its interface type, so callers must request that interface; Koin
    // creates one shared instance lazily.
    single<PluginManager> { DummyPluginManager() }
    single<DevEnvironmentManager> { DummyDevEnvironmentManager() }
    single<EnvironmentVisibilityManager> { DummyEnvironmentVisibilityManager() }
    single<RemoteDevLogArchiveCollector> { DummyRemoteDevLogArchiveCollector() }
    single<RemoteProjectStatusAggregator> { DummyRemoteProjectStatusAggregator() }
    // LocalToolStateManager isn't declared in this module, so another loaded Koin module has to
    // provide it or resolving ToolStateAggregator fails.
    single<ToolStateAggregator> { LocalToolStateAggregator(get<LocalToolStateManager>()) }
}
