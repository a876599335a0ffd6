package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.configuration.steps.VSCodeConfigurator
import com.jetbrains.toolbox.enterprise.fleet.EnterpriseFleetInfoFileEditor
import com.jetbrains.toolbox.enterprise.installCommand.JoinCwmInTbeCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.installCommand.JoinPublicCwmCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.installCommand.JoinTbeCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsCleaner
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsImporter
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginVerifier
import com.jetbrains.toolbox.installCommands.JoinCwmInTbeCommandHandler
import com.jetbrains.toolbox.installCommands.JoinPublicCwmCommandHandler
import com.jetbrains.toolbox.installCommands.JoinTbeCommandHandler
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginVerifier
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import okio.Path
import org.koin.core.module.LazyModule
import org.koin.core.qualifier.named
import org.koin.dsl.lazyModule

/**
 * Definitions are only created after this lazy module is loaded into Koin. Each single is then
 * built once per container.
 */
val lazyEnterpriseModule: LazyModule = lazyModule {

	single { EnterprisePluginSubscriptionsCleaner(get(), get()) }

	// Registered under the interface type, so only get<JoinTbeCommandHandler>() resolves it, not
	// the Impl class.
	single<JoinTbeCommandHandler> { JoinTbeCommandHandlerImpl(get()) }
	single<JoinCwmInTbeCommandHandler> { JoinCwmInTbeCommandHandlerImpl(get(), get(), get(), get()) }
	single<JoinPublicCwmCommandHandler> { JoinPublicCwmCommandHandlerImpl(get()) }

	single { VSCodeConfigurator(get(), get(), get(), get()) }

	single {
		// getAll passes a list of every ToolDisabledPluginsManager definition visible to Koin, so
		// adding another one changes this list without touching this line.
		EnterpriseToolConfigurationStepsFactory(get(), getAll<ToolDisabledPluginsManager>(), get(), get(), get(), get())
	}
	single {
		EnterpriseToolsReconfigurator(get(), get(), get(), get(), get(), get(), get(), get(), get(), get())
	}
	single {
		EnterprisePluginSubscriptionsImporter(get(), get(), get())
	}

	single {
		EnterpriseLicenseLimitStatusManager()
	}
	single<EnterpriseServerReachabilityChecker> {
		EnterpriseServerReachabilityCheckerImpl(get())
	}
	// The "fleetInfo" qualifier picks one specific Path definition. An unqualified get<Path>()
	// would not resolve to that one.
	single { EnterpriseFleetInfoFileEditor(get(), get<Path>(named("fleetInfo"))) }
	single<IntelliJPluginVerifier> { EnterprisePluginVerifier(get(), get(), get()) }

}
