/*
 * Binds each settings view-model interface to its Local implementation in a Koin module. Every
 * binding is a factory, so each lookup builds a new instance. Constructor arguments come from the
 * container through get(), while it.get() takes a value from the parameters the caller passes at
 * injection time. Callers of Accounts, both Proxy bindings and Advanced must therefore supply
 * parameters.
 */
package com.jetbrains.toolbox.viewmodel.settings

import com.jetbrains.toolbox.common.ToolboxLoggingProvider
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.viewmodel.settings.local.LocalAboutToolboxViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalAccountsSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalAdvancedSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalAppearanceSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalInternalSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalProxySettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalToolsSettingsViewModel
import kotlinx.coroutines.CoroutineScope
import org.koin.dsl.module
import org.tinylog.provider.ProviderRegistry

val settingsViewModelModule = module {
    // The second, fifth and sixth arguments use get { it }, which forwards this lookup's
    // parameters to those nested lookups so that they see the caller's parameters.
    factory<SettingsViewModel> {
        LocalSettingsViewModel(
            get(), get { it }, get(), get(), get { it }, get { it }, get(), get()
        )
    }
    factory<SettingsViewModel.About> {
        LocalAboutToolboxViewModel(
            get(), get()
        )
    }
    // The last argument is taken from the caller's parameters and is matched by the constructor's
    // parameter type.
    factory<SettingsViewModel.Accounts> {

        LocalAccountsSettingsViewModel(
            get(), get(), get(), get(), get(), get(), it.get()
        )
    }
    factory<SettingsViewModel.Appearance> {
        LocalAppearanceSettingsViewModel(
            get(), get(), get(), get(), get(), get(), get(), get()
        )
    }
    factory<SettingsViewModel.Tools> {

        LocalToolsSettingsViewModel(
            get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get()
        )
    }

    // The live binding and the Transactional binding below share one implementation and differ
    // only in isLiveMode.
    factory<SettingsViewModel.Proxy> {

        LocalProxySettingsViewModel(
            get(), get(), get(), it.get(), isLiveMode = true
        )
    }

    // Requesting Proxy.Transactional yields an instance built with isLiveMode = false.
    factory<SettingsViewModel.Proxy.Transactional> {

        LocalProxySettingsViewModel(
            get(), get(), get(), it.get(), isLiveMode = false
        )
    }

    factory<SettingsViewModel.Advanced> {

        val settingsManager: SettingsManager = get()
        val statisticsManager: StatisticsManager = get()
        // Falls back to the globally registered tinylog provider when none is bound in Koin
        val loggingProvider = getOrNull<ToolboxLoggingProvider>() ?: (ProviderRegistry.getLoggingProvider() as? ToolboxLoggingProvider
                ?: error("The provider must be ToolboxLoggingProvider"))
        // Resolution fails unless the caller passes a CoroutineScope as a parameter.
        val scope = it.get<CoroutineScope>()
        LocalAdvancedSettingsViewModel(
                settingsManager,
                statisticsManager,
                loggingProvider,
                get(),
                get(),
                scope,
                get()
        )
    }
    // Needs no injection parameters, because all six arguments come from the container.
    factory<SettingsViewModel.Internal> {

        LocalInternalSettingsViewModel(
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }
}
