package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.managers.RestartDuringUpdateDisabler
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.subscriptions.AutoUpdateToolsAppSettingSubscription
import org.koin.dsl.module

/**
 * Definitions from lazyCoreModuleLambda are created on first lookup, not at startup.
 */
private val lazyCoreModule = module(false) {
    lazyCoreModuleLambda(this)
}

// Singletons here are instantiated when Koin starts, not on first lookup.
private val eagerCoreModule = module(false) {
    single(createdAtStart = true) {
        ApplicationManagerImpl(get(), get(), get(), get(), get(), get(), get<SettingsManager>().settings, get())
    }
    single(createdAtStart = true) {
        AutoUpdateToolsAppSettingSubscription(get<SettingsManager>().settings, get())
    }
    single(createdAtStart = true) {
        UpdatesAvailableNotifier(get(), get(), get(), get(), get())
    }
    single(createdAtStart = true) {
        RestartDuringUpdateDisabler(get(), get(), get())
    }
    single(createdAtStart = true) {
        ApplicationsRefreshErrorPresenter(get(), get(), get(), get<I18nManager>().state, get())
    }
}

/**
 * This flag does not override the eager singletons' own createdAtStart; their get() calls also
 * create any lazy dependency they need when Koin starts.
 */
val coreModule = module(createdAtStart = false) {
    includes(lazyCoreModule)
    includes(eagerCoreModule)
}
